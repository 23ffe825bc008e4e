package kd.bos.service.bootstrap.springboot;

import kd.bos.service.bootstrap.BootServer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The boot server for mservice.booter.type=springboot: a Spring Boot web application, on Spring
 * Boot's server.port.
 */
@SpringBootApplication
public class SpringbootServer implements BootServer {
  @Override
  public void start(String[] args) {
    SpringApplication.run(SpringbootServer.class, args);
  }
}
