/*
 * Starts or reuses an embedded PostgreSQL server at startup by running shell scripts, using
 * settings that initPostgresqlConfig has already put into the static PostgresqlPropertyConfig.map.
 * If the data directory already exists, the server files are copied, the port is optionally
 * rewritten in postgresql.conf and the server is started. Otherwise the directory is created and
 * copy, port rewrite, init, start and update run in that order. Each script goes through run(),
 * and readLog() blocks on its output and turns failure markers into an exception. A fixed sleep
 * follows each script.
 */
package io.wellazo.postgresql.config;

import io.wellazo.core.exception.SystemException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * 数据库执行
 */
@Configuration
public class ExecPostgresqlScript {
    private static final Logger logger = LoggerFactory.getLogger(ExecPostgresqlScript.class);
    
    /**
     * Makes the container create the initPostgresqlConfig bean first; without it the map is empty
     * and the boolean unboxing below throws a NullPointerException.
     */
    @DependsOn({"initPostgresqlConfig"})
    @Bean
    public void execScript(){
        HashMap<String, Object> map = PostgresqlPropertyConfig.map;
        boolean postgresqlEnable = (boolean) map.get("postgresqlEnable");

        if (!postgresqlEnable){
            logger.info("user external postgresql ");
            return;
        }

        // "apply" is only put into the map when app.name is set, so an unset name ends startup
        // here.
        String appName = (String) map.get("apply");
        if(Objects.isNull(appName)){
            throw new SystemException("Failed to obtain application name!");
        }

        logger.info("user embedded postgresql ");

        //数据库端口
        Integer port = (Integer) map.get("postgresqlPort");
        // validPort is false when something already accepts connections on localhost at this port.
        if(!validPort(port)){
            throw new SystemException("端口"+port+"存在已启动的数据库或数据库配置端口错误，请更换端口或更换主机启动");
        }

        String appHome = System.getProperty("APP_HOME");
        if(Objects.isNull(appHome)){
            throw new SystemException("Failed to obtain application location!");
        }


        File file = new File(appHome);

        if (!file.exists()) {
            throw new SystemException("application address not found!");
        }


        String username = (String) map.get("username");
        String password = (String) map.get("password");
        String database = (String) map.get("postgresqlDatabase");
        String version = "pgsql-" + map.get("postgresqlVersion");
        // Script root is derived from APP_HOME, e.g. APP_HOME=/srv/app/bin/lib gives dir
        // /srv/app/bin, parent /srv/app, and then dir=/srv/app/embbed/pgsql-10.23.
        String dir = file.getParent();
        String parent=" ";

        if (dir.endsWith("bin")) {
            parent = new File(dir).getParent();

        }

        dir = parent + "/embbed/" + version;
        if (!new File(dir).exists()){
            throw new SystemException("db address not found!");
        }

         // String.valueOf is used on the map value; initPostgresqlConfig always stores a non-null
         // address here, defaulting to /opt/appdata.
         String dbAddress = String.valueOf(map.get("dbAddress"));

        File dbAddressFile = new File(dbAddress);



        // An existing data directory means a database was initialised before, so the init and
        // update scripts are skipped.
        if (dbAddressFile.exists()){

            logger.info("begin copy postgresql...");
            try {
                Process startProcess = run(dir, copy(dir, version));
                readLog(startProcess);
                Thread.sleep(3000);
            } catch (Exception e) {
                throw new SystemException("exec start script failed!" + e.getMessage());
            }

            //pgsql port
            if(port!=5432){
                //修改配置文件端口
                updatePort(dir+"/conf/postgresql.conf","port = "+port);
            }
            logger.info("begin restart postgresql...");
            try {
                // restart() builds the same start.sh command as start(); only the log text and
                // error message differ.
                Process restartProcess = run(dir, restart(dir, dbAddress, username,port));
                readLog(restartProcess);
                Thread.sleep(3000);
            } catch (Exception e) {
                throw new SystemException("exec restart script failed!" + e.getMessage());
            }


        }else {
            // mkdirs also creates missing parents and returns false if the directory could not be
            // created.
            if (!dbAddressFile.mkdirs())
                throw new SystemException("Failed create database dir!");

            //复制
            logger.info("begin copy postgresql...");
            try {
                Process startProcess = run(dir, copy(dir, version));
                readLog(startProcess);
                Thread.sleep(2000);
            } catch (Exception e) {
                throw new SystemException("exec copy script failed!" + e.getMessage());
            }

            //pgsql port
            if(port!=5432){
                //修改配置文件端口
                updatePort(dir+"/conf/postgresql.conf","port = "+port);
            }

            logger.info("begin init postgresql...");
            try {
                // init receives the port after postgresql.conf has been rewritten, so both use the
                // same configured port.
                Process initProcess = run(dir, init(dir, dbAddress, username, version,port));
                readLog(initProcess);
                Thread.sleep(3000);
            } catch (Exception e) {
                throw new SystemException("exec init script failed!" + e.getMessage());
            }

            logger.info("begin start postgresql...");
            try {
                Process startProcess = run(dir, start(dir, dbAddress, username,port));
                readLog(startProcess);
                Thread.sleep(3000);
            } catch (Exception e) {
                throw new SystemException("exec start script failed!" + e.getMessage());
            }

            logger.info("begin update postgresql...");
            try {
                // update is the only script given the database name and password; run() masks the
                // password in its log line.
                Process startProcess = run(dir, update(dir,database, username, password,port));
                readLog(startProcess);
                Thread.sleep(3000);
            } catch (Exception e) {
                throw new SystemException("exec update script failed!" + e.getMessage());
            }

        }
        // Final pause after the last script so the server has time to come up before later beans
        // start.
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        logger.info("Postgresql run success");

    }

    /**
     * Produces exactly the same command string as start().
     */
    private String restart(String dir,String dbAddress,String username,Integer port){
        return " sh start.sh -d  "+dir+" -D "+dbAddress+" -P "+port+" -u "+ username;
    }


    private String copy(String dir,String version){
        return " sh copy.sh -d  "+dir+" -v "+version;
    }

    /**
     * The password follows " -p ", which is the pattern run() masks; " -P " for the port is
     * uppercase and is not masked.
     */
    private String update(String dir,String database,String username,String password,Integer port){
        return " sh update.sh -d  "+dir+" -db "+database+" -p "+password+" -u "+ username+" -P "+port;
    }

    private String init(String dir,String dbAddress,String username,String version,Integer port){
        return " sh init.sh -d  "+dir+" -D "+dbAddress+" -u "+ username+" -v "+version+" -P "+port;
    }

    private String start(String dir,String dbAddress,String username,Integer port){
        return " sh start.sh -d  "+dir+" -D "+dbAddress+" -P "+port+" -u "+ username;
    }

    /**
     * Copies the file line by line into filePath.tmp, replacing any line that starts with "#port"
     * or "port" by newContent. For example "#port = 5432" becomes "port = 5433". It then swaps the
     * temp file in for the original.
     */
    private static void updatePort(String filePath,String newContent) {
        logger.info("begin update postgresql.conf");

        File originalFile = new File(filePath);

        if(!originalFile.exists()){
            throw new SystemException("The file postgresql.conf was not found!");
        }

        File tempFile = new File(filePath + ".tmp");
        try  {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(filePath));

            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(tempFile));

            String line;

            while ( (line = bufferedReader.readLine()) != null) {
                if (line.startsWith("#port") || line.startsWith("port")) {
                    bufferedWriter.write(newContent);
                } else {
                    bufferedWriter.write(line);
                }

                bufferedWriter.newLine();
            }

            // The streams are closed only on the success path; an IOException goes out as a
            // SystemException with them left open.
            bufferedReader.close();
            bufferedWriter.close();
        } catch (IOException e) {
            throw new SystemException(e);
        }

        // The original is deleted before renaming because File.renameTo onto an existing file
        // fails on some platforms.
        if (originalFile.delete()) {
            if (!tempFile.renameTo(originalFile)){
                throw new SystemException("renameTo tempFile postgresql.conf error!");
            }
            logger.info(" file postgresql.conf update success");
        } else {
            throw new SystemException("delete original postgresql.conf error!");
        }
    }



    /**
     * On Windows the order runs through cmd.exe /c. Elsewhere sh -c changes into path/start and
     * sources /etc/profile before running it. The process working directory is path in both cases.
     */
    private Process run(String path,String order) throws IOException {
        String[] cmd;
        // 日志中隐藏密码参数
        logger.info("path: "+ path+"/start  order: "+ order.replaceAll(" -p \\S+", " -p ******"));

        // systemType 3 (Mac) falls through to the sh branch like Linux.
        if (systemType() == 2){   // windows
            cmd = new String[] {"cmd.exe","/c"," "+order};
        }else {     // Linux  mac
            cmd = new String[]{"/bin/sh", "-c","cd "+path+"/start; source /etc/profile;"+order};
        }
        // The environment argument is null, so the child inherits this process's environment.
        return Runtime.getRuntime().exec(cmd,null,new File(path));
    }

    /**
     * Reads the script's standard output until it closes, so it waits for the script to finish
     * writing. Callers rely on this as the point where a script has done its work.
     */
    private void readLog(Process process) throws IOException {
        //读取脚本输出的日志信息
        InputStreamReader inputStreamReader ;
        // Only systemType 1 (non-Windows, non-Mac) decodes the output as GBK; Windows and Mac use
        // UTF-8.
        if (systemType() ==1){ // linux
            inputStreamReader= new InputStreamReader( process.getInputStream(), Charset.forName("GBK"));
        }else {     //windows 、mac
            inputStreamReader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8);
        }
         BufferedReader  bufferedReader = new BufferedReader(inputStreamReader);

        String s;
        while ((s = bufferedReader.readLine()) != null) {
            // Lines starting with "pgsql-10.23" are dropped without being logged or checked for
            // failure markers.
            if (s.startsWith("pgsql-10.23")){
                continue;
            }

            logger.info(s);
            // A line containing either marker stops reading and throws; the caller turns this into
            // a SystemException for that step.
            if (s.contains("Cannot be empty") || s.contains("Failed")) {
                throw new IOException("script run Failed");
            }
        }
    }

    /**
     * Treats a port as free when a TCP connect to localhost fails with any IOException; a
     * successful connect means it is in use.
     */
    private Boolean  validPort(int port) {
        try {
            new Socket("localhost", port).close();
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Maps os.name to 2 for Windows, 3 for Mac and 1 for everything else, using substring matches.
     */
    private int systemType(){
        String property = System.getProperty("os.name");
        if(property.contains("Windows")){
            return 2;
        }else if (property.contains("Mac")){
            return 3;
        }else {
            return 1;
        }
    }
}
