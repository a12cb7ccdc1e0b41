/*
 * A row of the SUPPLIERS table; the database generates id on insert.
 */
package models.entities

case class Supplier(id: Long, name: String)
