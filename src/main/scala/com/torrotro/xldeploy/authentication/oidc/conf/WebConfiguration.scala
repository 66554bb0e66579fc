package com.torrotro.xldeploy.authentication.oidc.conf

import org.springframework.context.annotation.Configuration
import org.springframework.scheduling.annotation.EnableScheduling
import org.springframework.web.servlet.config.annotation._

@EnableScheduling
@EnableWebMvc
@Configuration
class WebConfiguration extends WebMvcConfigurer {
  // Enable default servlet to serve static content like html/js/css and images
  override def configureDefaultServletHandling(configurer: DefaultServletHandlerConfigurer) {
    configurer.enable()
  }

  override def addResourceHandlers(registry: ResourceHandlerRegistry) {
    // For example, /web/app.js is read from classpath:/web/app.js.
    registry.addResourceHandler("/web/**").addResourceLocations("classpath:/web/")
  }

  override def addArgumentResolvers(resolvers: java.util.List[org.springframework.web.method.support.HandlerMethodArgumentResolver]) {
      resolvers.add(new org.springframework.web.servlet.mvc.method.annotation.PrincipalMethodArgumentResolver)
  }
}
