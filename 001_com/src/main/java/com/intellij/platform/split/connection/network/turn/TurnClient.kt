/*
 * Acts as a TURN client of one server over a shared datagram socket wrapper, receiving only the
 * packets that come from the server's address. Allocate, Refresh, CreatePermission and ChannelBind
 * all go through execute. Execute sends the request with exchange, and on error 401 or 438 builds
 * a credential session from the realm and nonce and resends once. The success handlers then call
 * back into this class to store the allocation, lifetimes, permissions and channels. Incoming
 * packets go through onServerPacket. Relayed data goes to socket.deliver, and responses complete
 * the future that exchange is waiting on, keyed by transaction ID. Ending socketLifetime clears
 * the relay server on the socket and shuts down the STUN stack.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.network.quic.StunTurnUrl
import com.intellij.platform.split.connection.network.turn.attribute.TurnAttributeCollector
import com.intellij.platform.split.connection.network.turn.data.AllocationInfo
import com.intellij.platform.split.connection.network.turn.data.ChannelInfo
import com.intellij.platform.split.connection.network.turn.message.request.TurnRequestCreator
import com.jetbrains.codeWithMe.lobby.StunTurnServer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import org.ice4j.StunException
import org.ice4j.TransportAddress
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.message.Request
import org.ice4j.security.LongTermCredential
import org.ice4j.security.LongTermCredentialSession
import org.ice4j.stack.StunStack
import org.ice4j.stack.TransactionID
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.HexFormat
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration

/**
 * A TURN client (RFC 5766) of [server], talking to it through [socket]: allocates a relayed address, refreshes it,
 * creates permissions, binds channels and sends data to peers. The long-term credentials of [server] are sent once
 * the server asks for them (error 401) and again with a fresh nonce when it calls the nonce stale (error 438).
 * Everything stops when [socketLifetime] ends.
 */
class TurnClient(parentLifetime: Lifetime, val socket: TurnDatagramSocketWrapper, server: StunTurnServer) {
  /**
   * Nested in the parent lifetime, so ending the parent ends the client. Each allocation's
   * lifetime is nested in this one in turn.
   */
  val socketLifetime: LifetimeDefinition = parentLifetime.createNested()
  val isKeepAliveThreadRunning = AtomicBoolean(false)

  private val serverUrl = StunTurnUrl.parse(server.uri)
  /**
   * Resolved once, in the constructor, so an unknown host throws from the constructor and a later
   * DNS change is not seen.
   */
  private val serverAddress = InetSocketAddress(InetAddress.getByName(serverUrl.host), serverUrl.portNotNull)
  /**
   * Built even for a server with no username or password. It reaches the wire only after a 401 or
   * 438 makes execute register a session with it.
   */
  private val credential = LongTermCredential(server.username?.value ?: "", server.password?.value ?: "")
  /**
   * This stack only encodes messages and holds the registered credential session. It is shut down
   * when socketLifetime ends.
   */
  private val stunStack = StunStack()
  /**
   * Keyed by the hex transaction ID. Exchange puts a fresh future here for each attempt,
   * onServerPacket completes it, and exchange removes the key when it returns or throws.
   */
  private val pendingRequests = ConcurrentHashMap<String, CompletableFuture<Message>>()
  /**
   * Maps a peer IP, with the port ignored, to the System.nanoTime of its last granted permission.
   * hasPermission reads it.
   */
  private val peerPermissions = ConcurrentHashMap<InetAddress, Long>()

  /**
   * Null until the server first challenges a request, so the client's first request carries no
   * credentials. After that, exchange adds this session's attributes to every request.
   */
  @Volatile
  private var session: LongTermCredentialSession? = null

  /**
   * Replaced on each successful Allocate. The previous allocation's lifetime is ended first.
   */
  @Volatile
  private var activeAllocation: AllocationInfo? = null

  init {
    // Only datagrams whose source is serverAddress reach onServerPacket, for as long as
    // socketLifetime lives.
    socket.adviseOnSpecificAddressPackets(socketLifetime, serverAddress, ::onServerPacket)
    socketLifetime.onTermination {
      socket.relayServer = null
      stunStack.shutDown()
    }
  }

  // The keep-alive loops ask in both forms.
  @get:JvmName("activeAllocationOrNull")
  val activeAllocationOrNull: AllocationInfo? get() = getActiveAllocationOrNull()

  fun getActiveAllocationOrNull(): AllocationInfo? = activeAllocation

  suspend fun allocate(): AllocationInfo {
    execute("Allocate", { MessageFactory.createAllocateRequest(UDP, false) }, AllocateTurnRequest(this), AllocateWithAuthTurnRequest(this))
    // Relies on the success handler having set activeAllocation. If it is still null, the !!
    // throws.
    return activeAllocation!!
  }

  suspend fun refreshAllocation() {
    execute("Refresh", { MessageFactory.createRefreshRequest() }, RefreshAllocationRequest(this), RefreshWithNonceRequest(this))
  }

  suspend fun createPermission(peer: TransportAddress) {
    val onResponse = CreatePermissionTurnRequest(this, peer)
    // The same handler serves both outcomes, with or without a fresh nonce.
    execute("CreatePermission", { MessageFactory.createCreatePermissionRequest(peer, it) }, onResponse, onResponse)
  }

  suspend fun channelBind(channelNumber: Char, peer: TransportAddress) {
    execute("ChannelBind", { MessageFactory.createChannelBindRequest(channelNumber, peer, it) },
            ChannelBindTurnRequest(this, channelNumber, peer), ChannelBindWithNonceTurnRequest(this, channelNumber, peer))
  }

  /** Sends [data] to [peer] through the relay: over its channel when one is bound, else in a Send indication. */
  suspend fun send(data: ByteArray, peer: TransportAddress) {
    val address = InetSocketAddress(peer.address, peer.port)
    // Per the test, socket.send frames the data as ChannelData, e.g. 40 00 00 03 01 02 03 for
    // three bytes on channel 0x4000.
    if (socket.activeChannelTo(address) != null) {
      socket.send(data, address)
      return
    }
    // A failing CreatePermission throws TurnError here, and then nothing is sent.
    if (!hasPermission(peer.address)) createPermission(peer)
    val transactionId = TransactionID.createNewTransactionID().bytes
    val indication = TurnRequestCreator.create("Send indication") {
      MessageFactory.createSendIndication(peer, data, transactionId).apply { setTransactionID(transactionId) }
    }
    // An indication gets no response, so it is sent once, with no retransmission and no
    // pendingRequests entry.
    socket.sendDirectly(indication.encode(stunStack), serverAddress)
  }

  /** Refreshes the allocation and the channel bindings every [refreshDelay] while the client lives. */
  fun startKeepAlive(refreshDelay: Duration): Job =
    socketLifetime.launch(Dispatchers.Default) { TurnKeepAliveLoop(this@TurnClient, socketLifetime, refreshDelay.inWholeMilliseconds).run() }

  internal fun activateAllocationFromSuccessResponse(message: Message) {
    val relayed = TurnAttributeCollector.getRelayedAddress(message)
    // Ending the old lifetime first stops anything bound to the previous relayed address before
    // the new one is published.
    activeAllocation?.lifetime?.terminate()
    activeAllocation = AllocationInfo(InetSocketAddress(relayed.address, relayed.port), socketLifetime.createNested(),
                                      TurnAttributeCollector.getLifetime(message))
    // The socket is given the server as its relay. The termination hook in init sets this back to
    // null.
    socket.relayServer = serverAddress
    logger.info("TURN server $serverUrl relays $relayed")
  }

  internal fun updateAllocationLifetime(lifetimeSeconds: Int) {
    // Does nothing when no allocation exists yet.
    activeAllocation?.updateLifetime(lifetimeSeconds)
  }

  internal fun updatePeerPermissions(peer: TransportAddress) {
    peerPermissions[peer.address] = System.nanoTime()
  }

  private fun hasPermission(peer: InetAddress): Boolean =
    peerPermissions[peer]?.let { System.nanoTime() - it < PERMISSION_LIFETIME_NANOS } ?: false

  internal fun getOrPutChannelInfo(channelNumber: Char, peer: InetSocketAddress): ChannelInfo =
    socket.peersByChannel.getOrPut(channelNumber) { ChannelInfo(channelNumber, InetSocketAddress(peer.address, peer.port)) }

  private suspend fun execute(
    name: String,
    create: (ByteArray) -> Request,
    onSuccess: suspend (Message) -> Message,
    onSuccessWithNonce: suspend (Message) -> Message,
  ): Message {
    val response = exchange(name, create)
    // A non-error answer goes straight to onSuccess, with no credentials involved.
    if (!Message.isErrorResponseType(response.messageType)) return onSuccess(response)
    val code = TurnAttributeCollector.getErrorCode(response)
    // Any other code fails at once. For example, 403 gives "ChannelBind to … failed with error
    // 403".
    if (code != UNAUTHORIZED && code != STALE_NONCE) throw TurnError("$name to $serverUrl failed with error $code")
    val newSession = LongTermCredentialSession(credential, TurnAttributeCollector.getRealm(response))
    newSession.nonce = TurnAttributeCollector.getNonce(response)
    // Unregistering the old session first leaves one authority registered. Session is assigned
    // only after registration, so the retry below signs with the new nonce.
    session?.let { stunStack.credentialsManager.unregisterAuthority(it) }
    stunStack.credentialsManager.registerAuthority(newSession)
    session = newSession
    // Only one retry. A second error of any code, 438 included, is thrown.
    val retried = exchange(name, create)
    if (Message.isErrorResponseType(retried.messageType)) {
      throw TurnError("$name to $serverUrl failed with error ${TurnAttributeCollector.getErrorCode(retried)}")
    }
    return onSuccessWithNonce(retried)
  }

  private suspend fun exchange(name: String, create: (ByteArray) -> Request): Message {
    // A new transaction ID for each exchange, so the retry after a challenge is a new transaction.
    val transactionId = TransactionID.createNewTransactionID().bytes
    val request = TurnRequestCreator.create(name) {
      create(transactionId).apply {
        setTransactionID(transactionId)
        // Session is read here, while the message is built, so a session swapped in later does not
        // affect bytes already encoded.
        session?.addAttributes(this)
      }
    }
    // Encoded once, and every attempt resends these exact bytes with the same transaction ID. A
    // late answer to attempt 1 therefore completes the future of attempt 2 under the same key.
    val bytes = request.encode(stunStack)
    val key = HexFormat.of().formatHex(transactionId)
    try {
      repeat(ATTEMPTS) {
        val responseFuture = CompletableFuture<Message>()
        pendingRequests[key] = responseFuture
        socket.sendDirectly(bytes, serverAddress)
        // Each attempt waits up to 1000 ms, so three silent attempts take about 3 s before the
        // TurnError below. A result returns from exchange at once.
        withTimeoutOrNull(RETRANSMISSION_TIMEOUT_MS) { coroutineScope(SendRequestResponse(responseFuture)) }?.let { return it }
      }
      throw TurnError("$name: no response from $serverUrl")
    }
    finally {
      // Runs on success, on timeout and on cancellation alike, so no future outlives its exchange.
      pendingRequests.remove(key)
    }
  }

  private fun onServerPacket(data: ByteArray) {
    // ChannelData starts with the bits 01, i.e. a first byte from 0x40 to 0x7F, while STUN
    // messages start with 00. Four bytes are the least a header needs.
    if (data.size >= 4 && (data[0].toInt() and 0xC0) == 0x40) {
      // ChannelData: the channel number, the data length, then the data
      val channel = socket.peersByChannel[(((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF)).toChar()] ?: return
      val length = ((data[2].toInt() and 0xFF) shl 8) or (data[3].toInt() and 0xFF)
      // The end is clamped to the packet size, so a short packet does not throw, and bytes past
      // the length are dropped. Example: 40 00 00 02 07 08 delivers [7, 8].
      socket.deliver(channel.peerAddress, data.copyOfRange(4, minOf(4 + length, data.size)))
      return
    }
    val message = try {
      Message.decode(data, 0, data.size)
    }
    catch (e: StunException) {
      logger.warn("Cannot decode a packet from $serverUrl: ${e.message}")
      // A packet that cannot be decoded is logged and dropped. It is not passed on to a waiting
      // request.
      return
    }
    if (message.messageType == Message.DATA_INDICATION) {
      val peer = TurnAttributeCollector.getPeerAddress(message)
      socket.deliver(InetSocketAddress(peer.address, peer.port), TurnAttributeCollector.getData(message))
    }
    else if (Message.isResponseType(message.messageType)) {
      // Covers success and error responses. A response whose transaction is no longer pending is
      // ignored.
      pendingRequests[HexFormat.of().formatHex(message.transactionID)]?.complete(message)
    }
  }

  companion object {
    val logger: Logger = Logger.getInstance(TurnClient::class.java)

    /**
     * 17 is the IP protocol number of UDP, sent as the requested transport.
     */
    private const val UDP: Byte = 17
    private const val UNAUTHORIZED = 401
    private const val STALE_NONCE = 438
    private const val ATTEMPTS = 3
    private const val RETRANSMISSION_TIMEOUT_MS = 1000L
    private val PERMISSION_LIFETIME_NANOS = TimeUnit.MINUTES.toNanos(5)
  }
}
