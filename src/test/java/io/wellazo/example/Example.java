/*
 * Spring configuration that enables the PostgreSQL module; main runs its startup beans by building
 * the context, then closes it.
 */
package io.wellazo.example;

import io.wellazo.postgresql.EnablePostgresql;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;

/**
 * 示例应用: 启用postgresql模块, 参数来自 -D 系统属性
 */
@Configuration
@EnablePostgresql
public class Example {

    public static void main(String[] args) {
        new AnnotationConfigApplicationContext(Example.class).close();
    }
}
