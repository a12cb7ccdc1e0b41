/*
 * Builds a Guice injector from the application Module. It checks that the injector binds a Clock
 * and a generic suppliers DAO that really writes to the shared database.
 */
import java.time.Clock

import scala.concurrent.Await
import scala.concurrent.duration._

import com.google.inject.{Guice, Key, TypeLiteral}
import models.daos.{AbstractBaseDAO, BaseDAO}
import models.entities.Supplier
import models.persistence.SlickTables
import models.persistence.SlickTables.SuppliersTable
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import slick.jdbc.H2Profile.api._

class ModuleTest {
  @Test def providesAClockAndASuppliersDAOThatStoresSuppliers(): Unit = {
    val injector = Guice.createInjector(new Module)
    assertNotNull(injector.getInstance(classOf[Clock]))
    // The TypeLiteral subclass keeps the generic arguments, so Guice can look up the
    // AbstractBaseDAO[SuppliersTable, Supplier] binding.
    val dao = injector.getInstance(Key.get(new TypeLiteral[AbstractBaseDAO[SuppliersTable, Supplier]]() {}))
    assertEquals(1, Await.result(dao.insert(Supplier(0, "Acme")), 10.seconds))
    val stored = Await.result(BaseDAO.db.run(SlickTables.suppliersTableQ.filter(_.name === "Acme").result), 10.seconds)
    assertEquals(1, stored.size)
    // The id 0 passed in is not stored; the auto-increment column gets a positive one from the
    // database.
    assertTrue(stored.head.id > 0)
  }
}
