/*
 * Copies injected postgresql.* and app.name properties into the public static map that
 * ExecPostgresqlScript reads, filling in defaults. Unset string properties arrive as the literal
 * text "null" from the @Value defaults, and that text is what the checks compare against. The port
 * uses 0 as its unset marker.
 */
package io.wellazo.postgresql.config;

import java.util.HashMap;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Service;

/**
 * 初始化参数
 */
@Service
public class PostgresqlPropertyConfig {

    /**
     * Shared across the application and filled only by initPostgresqlConfig; readers must run
     * after it.
     */
    public static final HashMap<String, Object> map = new HashMap<>();

    //是否启用内置数据库
    @Value("${postgresql.embbed.enable:false}")
    private boolean postgresqlEnable;

    //执行数据库操作的端口
    @Value("${postgresql.db.port:0}")
    private int postgresqlPort;

    //数据库名称
    @Value("${postgresql.database:null}")
    private String postgresqlDatabase;

    //执行哪个版本的数据库操作
    @Value("${postgresql.db.version:null}")
    private String postgresqlVersion;

    //执行数据库操作的用户名
    @Value("${postgresql.db.username:null}")
    private String username;

    //执行数据库操作的用户密码
    @Value("${postgresql.db.password:null}")
    private String password;

    //数据存储地址
    @Value("${postgresql.db.address:null}")
    private String dbAddress;

    //应用名称
    @Value("${app.name:null}")
    private String appName;

    @Bean
    public  void initPostgresqlConfig(){

        map.put("postgresqlEnable",postgresqlEnable);

        if (postgresqlPort==0){
            postgresqlPort = 5432;
        }
        map.put("postgresqlPort",postgresqlPort);

        // Database and app name are left out of the map when unset, so readers get null for those
        // keys.
        if (!"null".equals(postgresqlDatabase)) {
            map.put("postgresqlDatabase", postgresqlDatabase);
        }


        if ("null".equals(postgresqlVersion)) {
            // The default version makes ExecPostgresqlScript look for embbed/pgsql-10.23.
            postgresqlVersion = "10.23";
        }

        if (!"null".equals(appName)) {
            map.put("apply", appName);
        }

        if ("null".equals(dbAddress)) {
            dbAddress = "/opt/appdata";
        }
        map.put("dbAddress",dbAddress);

        map.put("postgresqlVersion",postgresqlVersion);

        if ("null".equals(username)) {
            username = "postgres";
        }
        map.put("username",username);

        if ("null".equals(password)) {
            password = "CHANGE_ME";
        }
        map.put("password",password);


    }

}
