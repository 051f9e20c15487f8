/*
 * Spring Boot entry point. Scanning all of com.garravan also picks up beans outside
 * com.garravan.irt, such as the com.garravan.integration packages.
 */
package com.garravan.irt;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = "com.garravan")
public class IrtApplication {

    public static void main(String[] args) {
        SpringApplication.run(IrtApplication.class, args);
    }
}
