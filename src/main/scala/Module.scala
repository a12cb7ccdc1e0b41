/*
 * Guice module that binds Clock to the system default-zone clock and provides a supplier DAO over
 * the Slick suppliers table query.
 */
import java.time.Clock

import com.google.inject.{AbstractModule, Provides}
import models.daos.{AbstractBaseDAO, BaseDAO}
import models.entities.Supplier
import models.persistence.SlickTables
import models.persistence.SlickTables.SuppliersTable
import slick.lifted.TableQuery

/**
  * The Guice module of the application.
  */
class Module extends AbstractModule {

  /**
    * Configures the module.
    */
  override def configure(): Unit = {
    bind(classOf[Clock]).toInstance(Clock.systemDefaultZone())
  }


  /**
   * Without a scope annotation, Guice calls this for every injection, so each injection gets a new
   * DAO.
   */
  @Provides
  def provideSuppliersDAO(): AbstractBaseDAO[SuppliersTable, Supplier] = {
    new BaseDAO[SuppliersTable, Supplier] {override val tableQ: TableQuery[SuppliersTable] = SlickTables.suppliersTableQ}
  }

}
