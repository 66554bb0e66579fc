/*
 * Sets up Spring MVC: files under /web/ come from the classpath, unmapped requests go to the
 * container's default servlet, and controllers can take the request principal as an argument. It
 * also turns on @Scheduled tasks and gives every Jackson JSON converter one Scala-aware mapper
 * bean.
 */
package com.torrotro.xldeploy.auth.config

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import org.springframework.context.annotation.{ Bean, Configuration }
import org.springframework.http.converter.HttpMessageConverter
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter
import org.springframework.scheduling.annotation.EnableScheduling
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.servlet.config.annotation._
import org.springframework.web.servlet.mvc.method.annotation.PrincipalMethodArgumentResolver

import java.util.{ List => JList }

@Configuration
@EnableWebMvc
@EnableScheduling
class WebConfiguration extends WebMvcConfigurer {
  override def configureDefaultServletHandling(configurer: DefaultServletHandlerConfigurer): Unit = {
    configurer.enable()
  }

  override def addResourceHandlers(registry: ResourceHandlerRegistry): Unit = {
    // A request for /web/js/app.js, for example, is served from classpath:/web/js/app.js.
    registry.addResourceHandler("/web/**").addResourceLocations("classpath:/web/")
  }

  override def addArgumentResolvers(resolvers: JList[HandlerMethodArgumentResolver]): Unit = {
    resolvers.add(new PrincipalMethodArgumentResolver)
  }

  // Make every Jackson converter use the Scala-aware mapper
  override def extendMessageConverters(converters: JList[HttpMessageConverter[_]]): Unit = {
    // Runs after the default converters are registered, so the Jackson converter is already in the
    // list to change.
    super.extendMessageConverters(converters)
    // Calling jacksonScalaMapper here goes through Spring's @Configuration proxy, so the
    // converters share the singleton bean rather than a new mapper.
    converters.stream().filter(_.isInstanceOf[MappingJackson2HttpMessageConverter])
      .map(_.asInstanceOf[MappingJackson2HttpMessageConverter])
      .forEach(_.setObjectMapper(jacksonScalaMapper))
  }

  @Bean
  def jacksonScalaMapper: ObjectMapper = {
    val mapper = new ObjectMapper
    // The module lets Jackson handle Scala types such as case classes, Option and Scala
    // collections.
    mapper.registerModule(new DefaultScalaModule)
    mapper
  }
}
