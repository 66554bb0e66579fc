/*
 * Reads a classpath XML resource into a Java map from type name to match expression. The
 * no-argument entry uses a fixed resource name, and lookup goes through the current thread's
 * context class loader. No resource gives an empty map, and with several only the first is parsed.
 * Each compare-configuration element needs a non-empty type attribute and a non-empty
 * match-expression child, or parsing throws.
 */
package com.torrotro.xldeploy.extensions

import org.slf4j.LoggerFactory

import java.net.URL
import java.util
import scala.jdk.CollectionConverters._
import scala.xml.XML

object ComparisonTopologyMappingParser {
  final private val logger = LoggerFactory.getLogger(getClass)
  private val mappingFileName = "compare-configuration.xml"

  def parsedMappings(): util.Map[String, String] = {
    parsedMappings(mappingFileName)
  }

  def parsedMappings(file: String): util.Map[String, String] = {
    val contextClassLoader = Thread.currentThread.getContextClassLoader

    contextClassLoader.getResources(file).asScala.toList match {
      case Nil => Map.empty[String, String].asJava
      case resource :: Nil => parseMapping(resource)
      // The first URL in class loader order is parsed; the rest are skipped after the warning.
      case resource :: xs =>
        logger.warn("Multiple {} found in the classpath. Only one will be considered", file)
        parseMapping(resource)
    }
  }

  private def parseMapping(resource: URL) = {
    logger.info("Scanning topology comparison rules from: {}", resource)

    // Converting to a map keeps the last expression for a repeated type, e.g. two elements typed A
    // with x then y give A -> y.
    val rules = {
      for {
        // The deep search also finds nested elements and the root itself if it has this name.
        node <- XML.load(resource) \\ "compare-configuration"
      } yield {
        val typeName = (node \ "@type").text
        if (typeName == "") {
          throw new RuntimeException("The 'type' attribute for the 'compare-configuration' element is mandatory.")
        }

        // Only the first match-expression child is used; any others are ignored.
        def matchExpressionNode = (node \ "match-expression").headOption match {
          case None => throw new RuntimeException("The 'match-expression' element is mandatory.")
          case Some(node) => node
        }
        val matchExpression = matchExpressionNode.text
        // Whitespace-only text is not empty, so it passes this check.
        if (matchExpression == "") {
          throw new RuntimeException("The 'match-expression' element should not be empty.")
        }

        (typeName, matchExpression)
      }
    }.toMap
    rules.foreach(rule => logger.info("Parsed compare configuration {}", rule))
    rules.asJava
  }
}
