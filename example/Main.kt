// The start: plays the host that loads the connection layer and sets one job going per command word.
// It holds only what the host holds (its protocol, project, clipboard, log folder, settings-tab extension);
// every job's logic stays in the parts. Run as README "Start" says.
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.actions.RevealFileAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.clients.ClientRegistry
import com.intellij.platform.split.connection.controlCenterTab.ConnectionConfigInternalWidgetModel
import com.intellij.platform.split.connection.controlCenterTab.ConnectionConfigInternalWidgetTab
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import com.intellij.platform.split.connection.creators.SocketTransport
import com.intellij.platform.split.connection.creators.SocketTransportAcceptor
import com.intellij.platform.split.connection.creators.SocketTransportCreator
import com.intellij.platform.split.connection.creators.TransportCreatorRegistry
import com.intellij.platform.split.connection.network.quic.QuicClientStreamTransport
import com.intellij.platform.split.connection.network.quic.StunConnector
import com.intellij.platform.split.connection.network.quic.StunTurnUrl
import com.intellij.platform.split.connection.network.turn.TurnClient
import com.intellij.platform.split.connection.network.turn.TurnDatagramSocketWrapper
import com.intellij.platform.split.connection.property.ConnectionState
import com.intellij.platform.split.connection.property.FailedState
import com.intellij.platform.split.connection.settings.impl.ConnectionSettings
import com.intellij.util.application
import com.jetbrains.codeWithMe.lobby.HideableString
import com.jetbrains.codeWithMe.lobby.StunTurnServer
import com.jetbrains.codeWithMe.model.PortStrategy
import com.jetbrains.codeWithMe.model.RdForwardedPort
import com.jetbrains.codeWithMe.model.RdSocketAddress
import com.jetbrains.ide.model.uiautomation.BeCheckbox
import com.jetbrains.ide.model.uiautomation.BeCollapsiblePanel
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeScrollablePanel
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.framework.IdKind
import com.jetbrains.rd.framework.Identities
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.ide.model.FileTransmissionModel
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.RemoteFileAddress
import com.jetbrains.rd.ide.model.SplitIde
import com.jetbrains.rd.platform.codeWithMe.blockmap.DesiredVersion
import com.jetbrains.rd.platform.codeWithMe.blockmap.DirMerger
import com.jetbrains.rd.platform.codeWithMe.blockmap.IndexManager
import com.jetbrains.rd.platform.codeWithMe.controlCenter.ControlCenterSingleSideTabsCustomization
import com.jetbrains.rd.platform.codeWithMe.diagnostics.CollectZippedLogsWithRemoteActionBase
import com.jetbrains.rd.platform.codeWithMe.diagnostics.FileTransmissionHandler
import com.jetbrains.rd.platform.codeWithMe.heartbeat.HeartbeatLoop
import com.jetbrains.rd.platform.codeWithMe.heartbeat.WireEntry
import com.jetbrains.rd.platform.codeWithMe.heartbeat.WireSession
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.SocketWrapperForPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.readable
import com.jetbrains.rd.platform.codeWithMe.transport.FrameSessionLink
import com.jetbrains.rd.platform.codeWithMe.transport.FrameTransport
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rdserver.clipboard.extractClipboardTransferableFromModel
import com.jetbrains.rdserver.clipboard.remoteFileListDataFlavor
import com.jetbrains.rdserver.clipboard.wrapClipboardTransferableIntoModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.ice4j.Transport
import org.ice4j.TransportAddress
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.full.declaredMemberProperties
import kotlin.system.exitProcess
import kotlin.time.toJavaDuration

/** Each command word with its arguments (those in [] may be left out). */
private val commands = linkedMapOf(
  "host" to "PORT",
  "client" to "HOST:PORT",
  "forward" to "LISTEN_PORT TARGET_HOST:TARGET_PORT",
  "send-file" to "FILE...",
  "collect-logs" to "LOG_DIR",
  "settings" to "HOST:PORT [FIELD=VALUE...]",
  "turn" to "TURN_URL USER PASSWORD PEER_HOST:PORT",
  "stun" to "STUN_URL...",
  "quic" to "HOST:PORT",
  "index" to "STORE DIR...",
  "merge" to "BASE_URL VERSION OUT DIR...",
  "clipboard" to "TEXT [FILE...]",
)

fun main(args: Array<String>) {
  val rest = args.drop(1)
  val needed = commands[args.firstOrNull()]?.split(' ')?.count { !it.startsWith("[") }?.plus(1)
  if (needed == null || args.size < needed) {
    println("usage: one of\n" + commands.entries.joinToString("\n") { "  ${it.key} ${it.value}" })
    exitProcess(2)
  }
  System.setProperty("java.awt.headless", "true") // no desktop: the host reveals files by naming them
  System.setProperty("idea.remote.dev.host", "true") // this process is the host side
  val lifetime = LifetimeDefinition()
  val ok = try {
    when (args[0]) {
      "host" -> host(lifetime, rest[0].toInt())
      "client" -> client(lifetime, address(rest[0]))
      "forward" -> forward(lifetime, rest[0].toInt(), address(rest[1]))
      "send-file" -> sendFiles(lifetime, rest.map(::File))
      "collect-logs" -> collectLogs(File(rest[0]))
      "settings" -> settings(lifetime, address(rest[0]), rest.drop(1))
      "turn" -> turn(lifetime, rest[0], rest[1], rest[2], address(rest[3]))
      "stun" -> stun(lifetime, rest.map(StunTurnUrl::parse))
      "quic" -> quic(lifetime, address(rest[0]))
      "index" -> index(IndexManager(rest[0]), rest.drop(1))
      "merge" -> merge(rest[0], rest[1], rest[2], rest.drop(3))
      "clipboard" -> clipboard(rest[0], rest.drop(1).map(::File))
      else -> false
    }
  }
  catch (e: Throwable) {
    println("failed: $e")
    false
  }
  finally {
    lifetime.terminate()
  }
  exitProcess(if (ok) 0 else 1)
}

private fun address(hostPort: String) = InetSocketAddress(hostPort.substringBeforeLast(':'), hostPort.substringAfterLast(':').toInt())

/** Takes one client after another on PORT until the input ends: prints its lines with their numbers, its connection states and its drop. */
private fun host(lifetime: Lifetime, port: Int): Boolean {
  val acceptor = SocketTransportAcceptor(lifetime, ServerSocketChannel.open().bind(InetSocketAddress(port)))
  val transports = Channel<SocketTransport>()
  lifetime.launch(Dispatchers.IO) { while (true) transports.send(acceptor.accept()) }
  val registry = ClientRegistry(lifetime, keepAlive = false, verbose = true, idleTimeout = ConnectionSettings.connectionIdleTimeout.toJavaDuration())
  lifetime.launch(Dispatchers.IO) { HeartbeatLoop(registry).run() }
  lifetime.launch(Dispatchers.IO) {
    for (number in generateSequence(1) { it + 1 }) {
      val id = ClientId("client $number")
      val clientLifetime = lifetime.createNested()
      val link = FrameSessionLink(clientLifetime, FrameTransport(clientLifetime, "host", false), id) { registry.touch(id); println("${it.number}: ${String(it.bytes)}") }
      registry.register(id, WireEntry(WireSession(link, Protocol(id.value, Serializers(), Identities(IdKind.Server), clientLifetime))))
      clientLifetime.launch(Dispatchers.IO) { link.serve { transports.receive().also { t -> t.socket.connected.advise(clientLifetime) { println("${t.name}: $it") } } } }
      while (registry.size() > 0) delay(100) // the registry tells of a drop only by the entry leaving it
      println("${id.value} dropped")
      clientLifetime.terminate() // the dropped client's session ends; the next connection starts a new one
    }
  }
  println("listening on port $port until the input ends")
  System.`in`.readAllBytes()
  return true
}

/** Connects to the host through the creator registry and sends each input line as one data frame until the input ends. */
private fun client(lifetime: Lifetime, host: InetSocketAddress): Boolean {
  val link = FrameSessionLink(lifetime, FrameTransport(lifetime, "client", true)) {}
  return sendLines(link, connect(lifetime, host, link))
}

/** Keeps [link] connected through the creator registry with the socket creator, printing each socket state; false once no transport is to be had. */
private fun connect(lifetime: Lifetime, host: InetSocketAddress, link: FrameSessionLink, onState: (ConnectionState) -> Unit = {}): CompletableFuture<Boolean> {
  val registry = TransportCreatorRegistry(lifetime).apply { addCreator(SocketTransportCreator(host)) }
  val outcome = CompletableFuture<Boolean>()
  lifetime.launch(Dispatchers.IO) {
    try {
      link.keepConnected(registry) { t -> (t as SocketTransport).socket.connected.advise(lifetime) { println("${t.name} #${t.attempt}: $it"); onState(it) } }
    }
    catch (e: Exception) { // no transport to be had: the registry's failure ends the session (there is no retry)
      if (!outcome.isDone) println("$host: ${FailedState(e)}")
      outcome.complete(false)
    }
  }
  return outcome
}

/** Sends each input line as one data frame of the session; true when the input ends first. */
private fun sendLines(link: FrameSessionLink, outcome: CompletableFuture<Boolean>): Boolean {
  thread(isDaemon = true) {
    for (line in generateSequence(::readLine)) link.session.sendBytes(line.toByteArray())
    outcome.complete(true)
  }
  return outcome.get()
}

/** Forwards LISTEN_PORT on the loopback address to the target port until the input ends. */
private fun forward(lifetime: Lifetime, listenPort: Int, target: InetSocketAddress): Boolean {
  if (target.address?.isLoopbackAddress != true) {
    println("the forwarded side connects to its own loopback address only; ${target.hostString} is not one")
    return false
  }
  val listen = RdSocketAddress(InetAddress.getLoopbackAddress().hostAddress, listenPort)
  val rdPort = RdForwardedPort(target.port, PortStrategy.ERROR_WHEN_BUSY, listen)
  rdPort.rdPortState.advise(lifetime) { println("port state: ${it.readable()}") }
  rdPort.connections.view(lifetime) { connectionLifetime, _, connection ->
    println("connection ${connection.connectionId} from port ${connection.clientInitiatedPortNumber}")
    connectionLifetime.onTermination { println("connection ${connection.connectionId} closed") }
  }
  SocketWrapperForPort(lifetime, rdPort)
  ServerSocketWrapper(lifetime, rdPort, UUID.randomUUID().toString()).start()
  println("forwarding ${listen.host}:${listen.port} to ${target.hostString}:${target.port} until the input ends")
  System.`in`.readAllBytes()
  return true
}

/** Sends each file from a sending to a receiving handler over one model on the host's protocol. */
private fun sendFiles(lifetime: Lifetime, files: List<File>): Boolean {
  val protocol = Protocol("example", Serializers(), Identities(IdKind.Server), lifetime, SingleThreadScheduler(lifetime, "protocol"))
  val model = FileTransmissionModel.create(lifetime, protocol)
  val receiver = FileTransmissionHandler(lifetime, model)
  val sender = FileTransmissionHandler(lifetime, model)
  var ok = true
  for (file in files) {
    val request = FileTransmissionRequest(file.name, UUID.randomUUID().toString())
    val sent = sender.sendFileAsync(file, request)
    try {
      val received = receiver.receiveFileAsync(request).get(60, TimeUnit.SECONDS)
      sent.get(60, TimeUnit.SECONDS)
      val same = received.readBytes().contentEquals(file.readBytes())
      println("$file arrived at $received, ${received.length()} bytes, bytes match: $same")
      ok = ok && same
    }
    catch (e: Exception) {
      println("$file failed: ${e.cause ?: e}")
      ok = false
    }
  }
  return ok
}

/** Invokes the collect-zipped-logs action; the host's part is zipping its log folder, and revealing shows up in its log. */
private fun collectLogs(logDir: File): Boolean {
  val outcome = CompletableFuture<LogRecord>()
  val watcher = object : Handler() {
    override fun publish(record: LogRecord) { outcome.complete(record) }
    override fun flush() {}
    override fun close() {}
  }
  for (source in listOf(RevealFileAction::class.java, CollectZippedLogsWithRemoteActionBase::class.java)) {
    java.util.logging.Logger.getLogger("#${source.name}").addHandler(watcher)
  }
  val action = object : CollectZippedLogsWithRemoteActionBase() {
    override suspend fun collectLogs(project: Project?, collectClientLogs: Boolean): File {
      val logs = Files.walk(logDir.toPath()).use { paths -> paths.filter(Files::isRegularFile).toList() }
      val zip = File.createTempFile("logs-", ".zip")
      ZipOutputStream(zip.outputStream()).use { out ->
        logs.forEach { path ->
          out.putNextEntry(ZipEntry(logDir.toPath().relativize(path).toString()))
          Files.copy(path, out)
        }
      }
      return zip
    }

    override fun canCollectRemoteLogs(project: Project?) = false // no client is connected to this host
  }
  action.actionPerformed(AnActionEvent(object : Project {}))
  val record = outcome.get(60, TimeUnit.SECONDS)
  println(record.thrown?.let { "collecting failed: $it" } ?: "revealed: ${record.message}")
  return record.level != Level.SEVERE
}

private fun BeControl.all(): List<BeControl> = listOf(this) + when (this) {
  is BeScrollablePanel -> content.all()
  is BeCollapsiblePanel -> content.all()
  is BeGrid -> rows.flatten().flatMap { it.control.all() }
  else -> emptyList()
}

/**
 * The control center's part on a live connection: connects to the host as `client` does, with the session's wire registered under
 * the current client, takes the tab from its extension point, turns it on and types the values into its fields; then sends lines.
 */
private fun settings(lifetime: Lifetime, host: InetSocketAddress, assignments: List<String>): Boolean {
  val id = ClientSessionsUtil.getCurrentSession(application).clientId
  val link = FrameSessionLink(lifetime, FrameTransport(lifetime, "client", true), id) {}
  val protocol = Protocol(id.value, Serializers(), Identities(IdKind.Client), lifetime)
  val wires = ClientRegistry(lifetime).apply { register(id, WireEntry(WireSession(link, protocol))) }
  // the framework's part: the protocol's wire is connected while its socket is
  val outcome = connect(lifetime, host, link) { protocol.wire.connected.set(ConnectionState.isConnected(it)) }
  while (link.info == null) { // the tab comes once the session runs on a transport
    if (outcome.isDone) return false
    Thread.sleep(50)
  }
  val project = object : Project {}
  val state = ConnectionConfigurationWidgetState()
  lateinit var model: ConnectionConfigInternalWidgetModel
  ControlCenterSingleSideTabsCustomization.EP_NAME.registerExtension(object : ConnectionConfigInternalWidgetTab() {
    override fun getModel(lifetime: Lifetime, project: Project) = object : ConnectionConfigInternalWidgetModel(lifetime, project) {
      override val componentState get() = state
      override fun getUiPings(project: Project): IPropertyView<Int> = Property(0) // pinging is the host IDE's part: none here
      override fun getDirectPings(project: Project): IPropertyView<Int> = Property(0)
      override fun getWireStorage() = wires
    }.also { model = it }

    override fun dropTransport(project: Project) {}
    override fun dropWire(project: Project) {}
  })
  val tab = ControlCenterSingleSideTabsCustomization.EP_NAME.extensionList.filterIsInstance<ConnectionConfigInternalWidgetTab>().single()
  if (!tab.isAvailable(project)) return false.also { println("the connection-settings tab is not available") }
  val controls = tab.getControl(lifetime, project).all()
  controls.filterIsInstance<BeCheckbox>().single().checked.set(true)
  // a field is named by its number; its row label comes first (empty where it comes from the empty hidden table)
  val fields = controls.filterIsInstance<BeGrid>().flatMap { it.rows }.filter { row -> row.any { it.control is BeTextBox } }
  var ok = true
  for (assignment in assignments) {
    val row = fields[assignment.substringBefore('=').toInt() - 1]
    val box = row.map { it.control }.filterIsInstance<BeTextBox>().single()
    box.text.set(assignment.substringAfter('='))
    println("$assignment: ${box.validation.value}")
    ok = ok && box.validation.value == ValidationStates.validationPassed
  }
  fields.forEachIndexed { i, row ->
    val cells = row.map { it.control }
    val label = (cells.first() as? BeLabel)?.text?.value
    println("field ${i + 1} '$label': ${cells.filterIsInstance<BeTextBox>().single().text.value} ${cells.filterIsInstance<BeComboBox<*>>().single().selected.value}")
  }
  repeat(20) { if (model.transportSpeedStateProperty.value.isEmpty()) Thread.sleep(100) } // the tab updates it every 500 ms
  println("wire state: ${model.wireConnectionStateProperty.value}")
  println("transport: ${model.transportSpeedStateProperty.value}")
  for (property in ConnectionSettings::class.declaredMemberProperties.filterIsInstance<KMutableProperty1<ConnectionSettings, *>>()) {
    println("${property.name} = ${property.get(ConnectionSettings)}")
  }
  return sendLines(link, outcome) && ok
}

/** Allocates a relayed address, lets the peer in, and sends each input line to it through the relay. */
private fun turn(lifetime: Lifetime, url: String, user: String, password: String, peer: InetSocketAddress): Boolean = runBlocking {
  val socket = TurnDatagramSocketWrapper(lifetime, DatagramSocket())
  val client = TurnClient(lifetime, socket, StunTurnServer(url, HideableString(user), HideableString(password)))
  println("relayed address: ${client.allocate().relayedAddress}")
  val peerAddress = TransportAddress(peer.address, peer.port, Transport.UDP)
  client.createPermission(peerAddress)
  client.startKeepAlive(ConnectionSettings.pollInterval().value)
  socket.adviseOnSpecificAddressPackets(lifetime, InetSocketAddress(peer.address, peer.port)) { println("from $peer: ${String(it)}") }
  for (line in generateSequence(::readLine)) client.send(line.toByteArray(), peerAddress)
  true
}

/** Asks the STUN servers for this machine's address as they see it. */
private fun stun(lifetime: Lifetime, servers: List<StunTurnUrl>): Boolean = runBlocking {
  val stunned = StunConnector.getStunnedAddress(lifetime, servers, TurnDatagramSocketWrapper(lifetime, DatagramSocket()))
  println(stunned?.let { "stunned address: $it" } ?: "no STUN server answered")
  stunned != null
}

/** Opens the QUIC client stream transport to the peer, sends each input line on its stream and prints what comes back, until the input ends. */
private fun quic(lifetime: Lifetime, peer: InetSocketAddress): Boolean {
  val transport = QuicClientStreamTransport(lifetime, TurnDatagramSocketWrapper(lifetime, DatagramSocket()), peer, peer.hostString, ConnectionSettings.connectionIdleTimeout.toJavaDuration())
  val outcome = CompletableFuture<Boolean>()
  transport.getConnected().advise(lifetime) {
    println("connection state: $it")
    if (it is FailedState) outcome.complete(false)
  }
  // a stream is bytes, so each line goes with its end, and what comes back is printed line by line
  thread(isDaemon = true) {
    var pending = ""
    while (true) {
      val parts = (pending + String(transport.getReceivedQueue().take())).lines()
      pending = parts.last()
      parts.dropLast(1).forEach { println("received: $it") }
    }
  }
  thread(isDaemon = true) {
    for (line in generateSequence(::readLine)) {
      transport.getToSendQueue().add("$line\n".toByteArray())
      transport.getWakeupQueue().add(true)
    }
    outcome.complete(true)
  }
  return outcome.get()
}

/** Registers each directory's block map in the store and reads it back. */
private fun index(manager: IndexManager, dirs: List<String>): Boolean {
  for (dir in dirs) {
    manager.register(dir)
    val map = manager.get(dir)
    println("$dir: ${map.fileInfos.size} files, ${map.fileInfos.sumOf { it.chunks.size }} blocks")
  }
  return true
}

/** Merges the release version into OUT from the local directories' blocks plus downloaded ones. */
private fun merge(baseUrl: String, version: String, out: String, dirs: List<String>): Boolean {
  val store = Files.createTempDirectory("index")
  try {
    val localDirs = IndexManager(store.toString()).register(dirs)
    localDirs.forEach { (dir, map) -> println("$dir: ${map.fileInfos.sumOf { it.chunks.size }} local blocks") }
    DirMerger(localDirs, DesiredVersion(baseUrl, version), out).merge()
    println("merged $version into $out")
    return true
  }
  catch (e: Exception) {
    println("merge stopped early: $e (its download names come from an empty hidden table, so it asked $baseUrl/$version/ itself; the table stays empty)")
    return false
  }
  finally {
    store.toFile().deleteRecursively()
  }
}

/** Wraps the copied text and files into the clipboard model on the host side and extracts them on the client side. */
private fun clipboard(text: String, files: List<File>): Boolean {
  val copied = object : Transferable {
    override fun getTransferDataFlavors() = arrayOf(DataFlavor.stringFlavor, DataFlavor.javaFileListFlavor)
    override fun isDataFlavorSupported(flavor: DataFlavor?) = flavor in transferDataFlavors
    override fun getTransferData(flavor: DataFlavor?): Any = if (flavor == DataFlavor.stringFlavor) text else files
  }
  val model = wrapClipboardTransferableIntoModel(copied, internal = false)
  println("model: $model")
  val pasted = extractClipboardTransferableFromModel(model, SplitIde.Host)
  println("client gets text: ${pasted.getTransferData(DataFlavor.stringFlavor)}")
  @Suppress("UNCHECKED_CAST")
  val remoteFiles = if (pasted.isDataFlavorSupported(remoteFileListDataFlavor)) pasted.getTransferData(remoteFileListDataFlavor) as List<RemoteFileAddress> else emptyList()
  println("client gets files: ${remoteFiles.joinToString { it.path }}")
  return true
}
