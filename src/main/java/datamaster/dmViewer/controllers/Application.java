/*
 * Starts the Spring Boot app, scanning every package under datamaster for components, and keeps
 * the servlet context Spring hands this bean so static code can find the webapp's root folder.
 */
package datamaster.dmViewer.controllers;

import javax.servlet.ServletContext;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.context.ServletContextAware;

@SpringBootApplication(scanBasePackages = "datamaster")
public class Application implements ServletContextAware {

    /**
     * Null until Spring calls setServletContext on this bean, so realPath called before then
     * throws a NullPointerException.
     */
    private static ServletContext servletContext;

    public static void main(String[] args){
        SpringApplication.run(Application.class, args);
    }

    @Override
    public void setServletContext(ServletContext context){
        servletContext= context;
    }

    // реальный путь корня веб-приложения
    public static String realPath(){
        return servletContext.getRealPath("/");
    }
}
