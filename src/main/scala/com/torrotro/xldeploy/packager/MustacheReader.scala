/*
 * Mixin supplying two placeholder strings and a closed set of tag-matching states.
 */
package com.torrotro.xldeploy.packager

trait MustacheReader {

  val IGNORE_PLACEHOLDER = "<ignore>"
  val EMPTY_PLACEHOLDER = "<empty>"

  /**
   * Sealed, so pattern matches on State can be checked against all five cases below.
   */
  sealed trait State
  final case class MatchingTag(tag: Array[Char]) extends State
  case object MatchStartTag extends State
  final case class MatchNestedStart(tag: Array[Char]) extends State
  final case class MatchEndTag(tag: Array[Char]) extends State
  case object Text extends State

}
