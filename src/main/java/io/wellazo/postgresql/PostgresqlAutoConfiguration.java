package io.wellazo.postgresql;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 自动配置类
 */

@Configuration
@ComponentScan({"io.wellazo.postgresql"})
public class PostgresqlAutoConfiguration {

}
