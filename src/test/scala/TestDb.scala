import Alerting.Main
import anorm._

import scala.io.Source

/** The database of Main, laid anew with the schema and the example rows. */
object TestDb {
  def resource(name: String): String = Source.fromResource(name, getClass.getClassLoader).mkString

  def reset(): Unit = exec("DROP SCHEMA public CASCADE; CREATE SCHEMA public;" + resource("schema.sql") + resource("data.sql"))

  def exec(sql: String): Unit = Main.db.withConnection(_.createStatement.execute(sql))

  def query[T](sql: String, parser: RowParser[T]): List[T] = Main.db.withConnection(implicit c => SQL(sql).as(parser.*))

  /** What the jobs print while body runs. */
  def logsOf(body: => Any): String = {
    val out = new java.io.ByteArrayOutputStream
    Console.withOut(out)(body)
    out.toString("UTF-8")
  }
}
