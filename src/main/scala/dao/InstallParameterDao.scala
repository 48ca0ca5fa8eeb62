/*
 * Contract for storing install parameters; Guice uses AnormInstallParameterDao unless another
 * binding is configured.
 */
package dao

import com.google.inject.ImplementedBy
import model.InstallParameter

@ImplementedBy(classOf[AnormInstallParameterDao])
trait InstallParameterDao {
  def find(): Seq[InstallParameter]
  def insert(listLicence:  Seq[InstallParameter]): Unit
}
