/*
 * Relays received and total byte counts for one download id to the module's progress emitter.
 */
package expo.modules.pclinknet

class DownloadProgressListener(
  private val module: CalvotiaNetModule,
  private val id: String
) : (Long, Long) -> Unit {
  override fun invoke(recv: Long, total: Long) = module.emitProgress(id, recv, total)
}
