/*
 * Relays sent and total byte counts for one upload id to the module's progress emitter.
 */
package expo.modules.pclinknet

class UploadProgressListener(
  private val module: CalvotiaNetModule,
  private val id: String
) : (Long, Long) -> Unit {
  override fun invoke(sent: Long, total: Long) = module.emitProgress(id, sent, total)
}
