/*
 * JDBC store for persistent remember-me tokens in the PERSISTENT_LOGINS table, run inside the main
 * transaction manager. The SQL strings come from PersistentLoginsQueries, built from the column
 * names in PERSISTENT_LOGINS, and lookups by series go through queryBySeries, which turns lookup
 * errors into a default value.
 */
package com.torrotro.xldeploy.authentication.oidc.repository

import com.torrotro.deployit.core.sql.{ColumnName, Queries, SchemaInfo, TableName}
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.dao.{DataAccessException, EmptyResultDataAccessException, IncorrectResultSizeDataAccessException}
import org.springframework.jdbc.core.RowMapper
import org.springframework.jdbc.core.support.JdbcDaoSupport
import org.springframework.security.web.authentication.rememberme.{PersistentRememberMeToken, PersistentTokenRepository}
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional

import java.sql.ResultSet
import java.util.Date
import javax.sql.DataSource

@Component
@Transactional(value = "mainTransactionManager")
class JdbcRememberMeTokenRepositoryImpl(@Autowired @Qualifier("mainDataSource") val dataSource: DataSource, @Autowired @Qualifier("mainSchema") val schemaInfo: SchemaInfo) extends JdbcDaoSupport with JdbcRememberMeTokenRepository with PersistentLoginsQueries {
  // Gives JdbcDaoSupport its data source so that getJdbcTemplate returns a usable template.
  setDataSource(dataSource)

  override def updateToken(series: String, tokenValue: String, lastUsed: Date) {
    getJdbcTemplate.update(UPDATE_TOKEN, tokenValue, lastUsed, series)
  }

  override def getTokenForSeries(seriesId: String): PersistentRememberMeToken = {
    // Result columns 1 to 4 follow TOKEN_BY_SERIES order (username, series, token, last_used); the
    // result is null when the series is missing or the lookup fails.
    queryBySeries(seriesId, (rs: ResultSet, rowNum: Int) => new PersistentRememberMeToken(rs.getString(1), rs.getString(2), rs.getString(3), rs.getTimestamp(4)), null)
  }

  override def createNewToken(token: PersistentRememberMeToken) {
    getJdbcTemplate.update(CREATE_TOKEN, token.getUsername, token.getSeries, token.getTokenValue, token.getDate)
  }

  override def removeUserTokens(username: String) {
    getJdbcTemplate.update(DELETE_TOKEN, username)
  }

  override def removeBySeries(seriesId: String): Int = {
    // The row found is used only for its username, and DELETE_TOKEN then removes every token of
    // that user, so the result is the count of deleted rows, which can exceed one; it is 0 if the
    // series is not found.
    queryBySeries(seriesId, (rs: ResultSet, rowNum: Int) => getJdbcTemplate.update(DELETE_TOKEN, rs.getString(1)), 0)
  }

  private def queryBySeries[T](seriesId: String, block: RowMapper[T], defaultValue: T): T = {
    try return getJdbcTemplate.queryForObject(TOKEN_BY_SERIES, block, seriesId)
    catch {
      // Cases run from narrowest to widest: EmptyResultDataAccessException is a kind of
      // IncorrectResultSizeDataAccessException, which is itself a DataAccessException, so swapping
      // them would hide the specific branches.
      case zeroResults: EmptyResultDataAccessException =>
        logger.debug(s"Querying token for series '$seriesId' returned no results.", zeroResults)
      case moreThanOne: IncorrectResultSizeDataAccessException =>
        logger.error(s"Querying token for series '$seriesId' returned more than one value. Series should be unique")
      case e: DataAccessException =>
        logger.error(s"Failed to load token for series $seriesId", e)
    }
    // Reached after any caught failure, so callers get the default instead of an exception.
    defaultValue
  }

}

trait PersistentLoginsQueries extends Queries {
  import PERSISTENT_LOGINS._

  lazy val UPDATE_TOKEN = sqlb"update $tableName set $token = ?, $last_used = ? where $series = ?"

  lazy val CREATE_TOKEN = sqlb"insert into $tableName ($username, $series, $token, $last_used) values(?,?,?,?)"

  lazy val DELETE_TOKEN = sqlb"delete from $tableName where $username = ?"

  lazy val TOKEN_BY_SERIES = sqlb"select $username, $series, $token, $last_used from $tableName where $series = ?"

}

object PERSISTENT_LOGINS {

  val tableName = TableName("PERSISTENT_LOGINS", true)

  val token = ColumnName("token", true)

  val last_used = ColumnName("last_used", true)

  val series = ColumnName("series", true)

  val username = ColumnName("username", true)
}

trait JdbcRememberMeTokenRepository extends PersistentTokenRepository {
  def removeBySeries(seriesId: String): Int
}
