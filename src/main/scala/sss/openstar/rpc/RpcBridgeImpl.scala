/*
 * Bridges UI RPC calls to the node. Session-bound calls resolve a session ID through
 * userSessionFactory, then delegate to the user's wallet, message box, attachments, helpers, or
 * the identity and system ledgers. The plain methods return Result values (Right for success, Left
 * carrying a Problem). Each override converts those into its protobuf result type through a
 * matching massage function. Sessions come into being only through login, createUser or
 * createUserBasic, and an unknown session ID becomes an UnknownSession or noSessionError problem.
 * Futures created here run on cpuEc, and login answers with a stream fed through an actor ref so
 * that sign requests can reach the client before the session ID does.
 */
package sss.openstar.rpc

import com.google.protobuf.ByteString
import iog.psg.client.messagesigning.NeedHashMessageType
import iog.psg.messagesigning.util.CreateSourceActorRef
import scorex.crypto.signatures.{PublicKey, Signature}
import sss.ancillary.{Guid, Logging}
import sss.db.Db
import sss.openstar.Currency
import sss.openstar.account.{AccountKeysFactory, KeyPersister, NodeIdTag, NodeIdentity, NodeIdentityManager, SignerSecurityLevels, TypedPublicKey}
import sss.openstar.account.NodeIdentityOps.Finder
import sss.openstar.account.impl.EncryptedKeyFileAccountSignerCreator
import sss.openstar.account.impl.authplus.{AuthPlusAccountSignerCreator, RemoteKeyApi}
import sss.openstar.account.impl.webauthn.{WebAuthnAccountSignerCreator, WebAuthnSignatureEvent, WebAuthnSignatures}
import sss.openstar.attachments.AttachmentsService
import sss.openstar.balanceledger.TxOutput
import sss.openstar.balanceledger.OracleBalanceLedger.OracleWithdrawEncumbrance
import sss.openstar.chains.Chains.GlobalChainIdMask
import sss.openstar.chains.TxWriterActor.{InternalCommit, InternalNack, InternalTempNack}
import sss.openstar.common.users.UserDirectory
import sss.openstar.contacts.ContactService
import sss.openstar.controller.{ApiHostHelper, ChargeHelper, ContactHelper, EncryptedMessageHelper, PaywallHelper, ProviderHelper, Send, SendMessage}
import sss.openstar.controller.Utils.{simplySignedIdentityLedgerItem, signedSystemLedgerItem}
import sss.openstar.crypto.ECEncryption.CreateNewLocalKeySign
import sss.openstar.crypto.SeedBytes.secureSeed
import sss.openstar.crypto.password.PasswordRules
import sss.openstar.crypto.{AESDetails, CBCStreamEncryption, ECEncryption}
import sss.openstar.hash.Digest32
import sss.openstar.html5push.Subscriptions.Subscription
import sss.openstar.identityledger.{BearerAuthorizationAttribute, EmailAttribute, SetAttribute, SignerVerifierDetails, SystemAttributeCategory}
import sss.openstar.message.MessageInBox.MessageQueryType
import sss.openstar.message.{MessageDownloadPersistCache, MessagePaywall, OutgoingMessageProcessorUtil, UtxoQuery, UtxoWatch}
import sss.openstar.network.MessageEventBus
import sss.openstar.systemledger.{CancelUpdate, PreparedToUpdate, SystemServiceQuery, UpdateNotification}
import sss.openstar.tools.SendTxSupport
import sss.openstar.tools.SendTxSupport.{NackTxResult, TempNackTxResult}
import sss.openstar.tools.ClaimIdentity.{claim, claimAndSetupUsingLocalKeyFile, claimRemote}
import sss.openstar.ui.rpc._
import sss.openstar.util.HashedSecret
import sss.openstar.wallet.Wallet.{CreditTooLow, Transfer}
import sss.openstar.wallet.UnlockedWallet

import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.{Failure, Success, Try}
import sss.openstar.ui.rpc.ImplicitOps._
import akka.NotUsed
import akka.actor.{ActorContext, ActorRef, ActorSystem, Status}
import akka.stream.scaladsl.{Source, StreamConverters}
import com.google.protobuf.{ByteString => PbByteString}
import iog.psg.messagesigning.keys.KeyType
import sss.openstar.message.payloads.MessageEcryption
import sss.openstar.rpc.DisplayMessageAdapter.Ops.ToMsgDisplay
import sss.openstar.rpc.RpcOps.ResultF
import sss.openstar.ui.rpc
import sss.ancillary.ByteArrayEncodedStrOps.Base64StrToByteArray

/**
 * claimUrl is passed to every identity claim, and buildBaseCurrencyWallet is called once for the
 * host and once per registered session. toIdentityLedgerOwner(hostingNode) chooses between a
 * remote and a local claim in createUserBasic. welcomeMessage and welcomeAmount are sent to each
 * newly created user and paid from the host wallet. The implicit parameters are picked up by the
 * helper objects and ledger calls made below.
 */
class RpcBridgeImpl[BASECURRENCY <: Currency](
                                               claimUrl: String,
                                               systemServiceQuery: SystemServiceQuery,
                                               getCurrentBlockHeight: () => Long,
                                               buildBaseCurrencyWallet: NodeIdentity => UnlockedWallet[BASECURRENCY],
                                               toIdentityLedgerOwner: NodeIdentity => Option[NodeIdentity],
                                               users: UserDirectory,
                                               hostingNode: NodeIdentity,
                                               welcomeMessage: String,
                                               welcomeAmount: Long,
                                               userSessionFactory: UserSessionFactory[BASECURRENCY],
                                               cpuEc: ExecutionContext,
                                               messageInBoxActorGroup: ActorRef,
                                               keyPersister: KeyPersister,
                                               remoteKeyApi: RemoteKeyApi,
                                              webAuthnSigs: WebAuthnSignatures)
                                             (implicit apiHostHelper: ApiHostHelper[BASECURRENCY],
                                              attachmentsService: AttachmentsService,
                                              nodeIdentityManager: NodeIdentityManager,
                                              persistCache: MessageDownloadPersistCache,
                                              outgoingMessageProcessorUtil: OutgoingMessageProcessorUtil,
                                              submitMessage: SendMessage.SubmitMessage,
                                              sendTx: SendTxSupport.SendTx,
                                              events: MessageEventBus,
                                              as: ActorSystem,
                                              actorContext: ActorContext,
                                              send: Send,
                                              chainId: GlobalChainIdMask,
                                              identityService: sss.openstar.identityledger.IdentityService,
                                              quorumService: sss.openstar.quorumledger.QuorumService,
                                              contactService: ContactService,
                                              chargeHelper: ChargeHelper,
                                              utxoQuery: UtxoQuery,
                                              utxoWatch: UtxoWatch,
                                              messagePaywallGenerator: MessagePaywall.MessagePaywallGenerator[BASECURRENCY],
                                              subscriptions: sss.openstar.html5push.Subscriptions,
                                              db: Db,
                                              createNewCryptoKeys: CreateNewLocalKeySign,
                                              defaultAccountKeysFactory: AccountKeysFactory
                                             )
  extends BridgeService with Logging {

  /**
   * Making cpuEc implicit means every Future { ... }, map and flatMap in this class runs on it,
   * including the blocking stream reads in uploadAttachment.
   */
  implicit private val implicitCpuEc: ExecutionContext = cpuEc

  /**
   * An absent session becomes a Left carrying UnknownSession, so the for-comprehensions below stop
   * at the first step when the ID is not logged in.
   */
  private def userSession(sessId: String): Result[UserSession[BASECURRENCY]] = {
    userSessionFactory(sessId).asResult(UnknownSession)
  }

  /**
   * Built once at construction. It pays for welcome messages as the implicit wallet in createUser
   * and createUserBasic, and it supplies the zero amount that balance falls back to.
   */
  private val unlockedHostWallet: UnlockedWallet[Currency] = buildBaseCurrencyWallet(hostingNode)

  /**
   * Stands in for any saved message that fails to adapt in fetchMessages. Its id is
   * BrokenDetailedMessage.id, which is how fetchMessage recognises it and returns an empty detail
   * instead of looking the id up.
   */
  val brokenDisplayMessage: DisplayMessage = DisplayMessage.defaultInstance
    .copy(
      id = BrokenDetailedMessage.id
    )

  /**
   * Wraps a problem in an already completed future, for call sites that must return
   * Future[Result[T]].
   */
  private def futureProblem[T](msg: String): Future[Result[T]] = {
    Future.successful(problem(msg))
  }

  /**
   * A null or empty sessId is a caller error: require throws IllegalArgumentException. A missing
   * user or password is reported as a Left problem instead. User is checked first, so when both
   * user and password are empty the reply is "User cannot be empty".
   */
  private def validateLoginInputs(user: String, password: String, sessId: String): Result[Unit] = {
    require(Option(sessId).isDefined, "sessId cannot be null")
    require(sessId.nonEmpty, "sessId cannot be empty")

    if (Option(user).isEmpty || user.isEmpty) {
      problem("User cannot be empty")
    } else if (Option(password).isEmpty || password.isEmpty) {
      problem("Password cannot be empty")
    } else {
      Right(())
    }
  }

  /**
   * Passes the client's signature to webAuthnSigs, the same object on which login's WebAuthn
   * branch awaits requestSignature. A false reply means nothing is pending for that user and
   * becomes a BadSigRequest error. Success is the empty default instance.
   */
  def webAuthnSig(in: WebAuthnSigMessage): Future[ResultWebAuthnSig] = {
    Future {
      if(webAuthnSigs.respondToSignatureRequest(in.user, Signature(in.signature.toByteArray))) {
        ResultWebAuthnSig.defaultInstance
      } else {
        ResultWebAuthnSig(Some(AppError("BadSigRequest", "No request pending for that user")))
      }
    }
  }

  /**
   * Login is a stream rather than a single reply because the WebAuthn path must first send the
   * client a message to sign and only later the session ID or a problem. authType selects one of
   * three signer types. A value matching none of them throws a MatchError from this call before
   * any stream is returned.
   */
  def login(sessId: String,
             user: String,
             tag: String,
             authType: String,
             passwordOpt: Option[String],
             subscription: Option[SubscriptionMessage]): Source[ResultLogin, NotUsed] = {

    // Used by both remote-signature paths once verification is done. Some means the challenge
    // signature checked out: a base-currency wallet is built, the session is registered with the
    // optional push subscription, and the session ID goes to the stream. None becomes a "Sig
    // Verification failure" problem.
    def registerOrFail(nodeIdOpt: Option[NodeIdentity], ref: ActorRef): Unit = {
      nodeIdOpt match {
        case Some(nodeIdentity) =>
          val adaUserWallet = buildBaseCurrencyWallet(nodeIdentity)
          userSessionFactory.register(
            sessId,
            nodeIdentity,
            hostingNode.id,
            adaUserWallet,
            subscription.map(sub =>
              Subscription(
                sub.endpoint,
                sub.key,
                sub.auth)),
            messageInBoxActorGroup)
          ref ! success(sessId)

        case None =>
          ref ! problem("Sig Verification failure")
      }
    }

    // Whatever is sent to ref reaches the map on resultSource, which turns it into ResultLogin
    // elements. That is why events, sessIds, problems and exceptions are all told to ref below.
    val (ref, resultSource) = CreateSourceActorRef[Any]()

    authType match {
      case WebAuthnAccountSignerCreator.SignerType =>
        // While subscribed, ref receives each WebAuthnSignatureEvent, and the stream forwards its
        // messageToSign to the client as a MessageToSign element.
        events.subscribe(classOf[WebAuthnSignatureEvent], ref)

        // 64 fresh random bytes, so a signature from an earlier login cannot satisfy this one. The
        // same bytes are sent for signing and then verified.
        val challenge = secureSeed(64)
        (for {
          // The steps run in sequence: find the stored verifier for (user, tag), wait for the
          // client's signature, verify it, then load the identity only if verification passed. A
          // failure at any step skips the rest and reaches the Failure case below.
          nodeVerifier <- nodeIdentityManager.nodeVerifier(NodeIdTag(user, tag))
          sig <- webAuthnSigs.requestSignature(user, challenge)
          _ = log.info("Got sig back {} ", sig.length)
          isGood = nodeVerifier.verifier.verify(challenge, sig)
          _ = log.info("Got sig back and its {} ", isGood)
          // The identity is loaded with no credentials because the signer is remote. A bad
          // signature yields None, which registerOrFail reports as a verification failure.
          nodeIdOpt <- if(isGood) nodeIdentityManager(user, tag, Seq.empty) map (Some(_)) else Future.successful(None)
        } yield registerOrFail(nodeIdOpt, ref)) andThen {
          case Failure(exception) =>
            log.warn("Problem getting remote signature", exception)
            // The exception becomes an element, and the stream map turns it into a Problem with
            // code "Exception" and the exception's message.
            ref ! exception
        } andThen {
          // The answer ends the login stream, and its end drops the challenge subscription
          case _ => ref ! Status.Success
        }

      case AuthPlusAccountSignerCreator.SignerType =>

        // The remote key service is asked to sign the challenge with the key matching the stored
        // verifier. It receives the verifier's public key and key type, the challenge marked as
        // needing hashing, the user, the tag, a prompt text and a random Int. KeyType.withName
        // throws on an unknown key type name, and inside flatMap that becomes a failed future
        // handled below.
        val remoteApiCall = remoteKeyApi.remoteCall
        val challenge = secureSeed(64)
        (for {
          nodeVerifier <- nodeIdentityManager.nodeVerifier(NodeIdTag(user, tag))
          sig <- remoteApiCall.requestSignature(
            nodeVerifier.verifier.typedPublicKey.publicKey,
            KeyType.withName(nodeVerifier.verifier.typedPublicKey.keyType),
            NeedHashMessageType(ByteString.copyFrom(challenge)),
            user,
            tag,
            "Authenticate to Openstar Social",
            scala.util.Random.nextInt())
          // The remote reply carries protobuf bytes, which are wrapped as a Signature and checked
          // against the same challenge the verifier was given.
          isGood = nodeVerifier.verifier.verify(challenge, Signature(sig.signature.toByteArray))
          nodeIdOpt <- if(isGood) nodeIdentityManager(user, tag, Seq.empty) map (Some(_)) else Future.successful(None)
        } yield registerOrFail(nodeIdOpt, ref)) andThen {
          case Failure(exception) =>
            log.warn("Problem getting remote signature", exception)
            ref ! exception
        }

      // The identity is opened by decrypting its key file with the supplied password, so a missing
      // password is rejected before any lookup.
      case EncryptedKeyFileAccountSignerCreator.SignerType =>
        if(passwordOpt.isEmpty) {
          ref ! problem("You need a password to un encrypt a key file")
        } else {
          val password = passwordOpt.get
          (
            for {
              nodeId <- nodeIdentityManager(
                user,
                tag,
                Seq(NodeIdentityManager.PasswordCredentials(NodeIdTag(user, tag), password))
              )

              // A signer exists on the default verifier only when the password unlocked the key
              // file. A wrong password therefore shows up here rather than as a failed future.
              isSignerUnlocked = nodeId.defaultNodeVerifier.signerOpt.isDefined

              // This runs inside the future. A null or empty sessId makes require throw there, and
              // the recover below delivers it to the client as an "Exception" problem.
              result = validateLoginInputs(user, password, sessId)

            } yield {

              if(!isSignerUnlocked) {
                ref ! problem("Could not unlock users signer")
              } else {
                // Registration and the session ID are sent only when validation returned Right.
                result map { _ =>
                  val adaUserWallet = buildBaseCurrencyWallet(nodeId)
                  userSessionFactory.register(
                    sessId,
                    nodeId,
                    hostingNode.id,
                    adaUserWallet,
                    subscription.map(sub =>
                      Subscription(
                        sub.endpoint,
                        sub.key,
                        sub.auth)),
                    messageInBoxActorGroup)
                  ref ! success(sessId)
                }
              }

            }) recover {
            case e: Throwable =>
              ref ! e
          }
        }
    }

    // Translates each element into a ResultLogin. A WebAuthn event becomes a MessageToSign,
    // Right(sessId) becomes a SessId, and a Left problem or any Throwable becomes a Problem with
    // an AppError.
    resultSource map {
      case m: WebAuthnSignatureEvent => ResultLogin.of(ResultLogin.Either.MessageToSign(ByteString.copyFrom(m.messageToSign)))
      case Right(sessId: String) => ResultLogin.of(ResultLogin.Either.SessId(sessId))
      case Left(prob: Problem) => ResultLogin.of(ResultLogin.Either.Problem(prob.toAppError))
      case e: Throwable => ResultLogin.of(ResultLogin.Either.Problem(AppError("Exception", e.getMessage)))
    }

  }

  /**
   * Drops the session from the factory. Later calls with this ID then resolve to UnknownSession.
   */
  def logout(sessId: String): ResultOk = {
    tryResult {
      userSessionFactory.remove(sessId)
      ok
    }
  }

  /**
   * Creates an identity from a public key the client already holds. Only the default tag is
   * accepted. On the local-claim path, the session is registered before the welcome payment, so a
   * CreditTooLow problem still leaves the new user logged in under sessId.
   */
  def createUserBasic(sessId: String,
                               details: SignerVerifierDetails,
                               subOpt: Option[SubscriptionMessage]): Future[Result[String]] = {
    require(Option(sessId).isDefined, "sessId cannot be null")
    require(sessId.nonEmpty, "sessId cannot be empty")

    val user = details.nodeIdTag.nodeId
    if (Option(user).isEmpty || user.isEmpty) {
      Future.successful(problem("User cannot be empty"))
    } else if(details.nodeIdTag.tag != NodeIdTag.defaultTag) {
      Future.successful(problem("Must use defaultTag"))
    } else {

      // When the hosting node has an identity-ledger owner, the claim goes to claimUrl via
      // claimRemote and its Try result becomes the future directly. No session is registered on
      // this path, and a failed claim is a failed future because the recover below applies only to
      // the local branch.
      if(toIdentityLedgerOwner(hostingNode).isDefined) {
        Future.fromTry(
          for {
            _ <- claimRemote(1, claimUrl, details)
          } yield Right(sessId)
        )

      } else {
        claim(
          claimUrl,
          details,
          toIdentityLedgerOwner,
          hostingNode)
          .flatMap { nodeIdentity =>
            val adaUserWallet = buildBaseCurrencyWallet(nodeIdentity)
            userSessionFactory.register(
              sessId,
              nodeIdentity,
              hostingNode.id,
              adaUserWallet,
              subOpt.map(sub => Subscription(sub.endpoint, sub.key, sub.auth)),
              messageInBoxActorGroup)

            implicit val hostingNodeImpicit: NodeIdentity = hostingNode
            implicit val unlockedHostWalletImp: UnlockedWallet[Currency] = unlockedHostWallet
            // The welcome message and welcomeAmount are sent only when the new identity's default
            // key type equals the key type of the host's verifier. Otherwise the session ID is
            // returned with no welcome message and no funds.
            if (nodeIdentity.defaultKeyType == hostingNode.defaultNodeVerifier.verifier.typedPublicKey.keyType) {
              // The arguments are a new message Guid, the welcome text, no attachments,
              // welcomeAmount, the new user as the only recipient, 5 in the numBlocksToLive
              // position (matching sendEncryptedMessage's argument order), and no parent. A Right
              // reply is replaced with the session ID.
              EncryptedMessageHelper.sendMessageToMany(
                Guid(),
                welcomeMessage,
                None,
                welcomeAmount,
                Seq(user),
                5,
                None
              ) map { rx =>
                rx.map (_ => sessId)
              }
            } else {
              Future.successful(success(sessId))
            }
          }
          .recover {
            // This covers failures from both claim and welcome. CreditTooLow means the identity
            // exists but the host could not fund it. IllegalArgumentException messages are passed
            // through to the client. Anything else is logged and reported as the name possibly
            // being taken.
            case c: CreditTooLow =>
              problem("Identity created but could not be funded, get starz elsewhere.")

            case e: IllegalArgumentException =>
              problem(e.getMessage)

            case e: Throwable =>
              log.warn("Failed to crate user", e)
              problem(s"User ${user} may already be taken")
          }
      }
    }
  }

  /**
   * This is the password-protected variant. A local key file is created and encrypted with the
   * password, and the identity is claimed with the current quorum candidates. After that the
   * session is registered and a funded welcome message is always sent, with no key-type check. For
   * example, password "abc" with pass2 "abd" fails the match and returns the PasswordRules
   * description without contacting claimUrl.
   */
  def createUser(sessId: String,
                          user: String,
                          password: String,
                          pass2: String,
                          subOpt: Option[SubscriptionMessage]
                         ): Future[Result[String]] = {

    require(Option(sessId).isDefined, "sessId cannot be null")
    require(sessId.nonEmpty, "sessId cannot be empty")

    if (Option(user).isEmpty || user.isEmpty) {
      Future.successful(problem("User cannot be empty"))
    } else if (Option(password).isEmpty ||
      password.isEmpty ||
      password != pass2 ||
      !PasswordRules.isValidPassword(password)) {

      Future.successful(
        problem(s"Passwords must match and ${PasswordRules.descriptiveMessage}"))
    } else {
      // Failures from claim, key persisting, registration and the welcome send all fall through to
      // the recover below.
      claimAndSetupUsingLocalKeyFile(
        user,
        password,
        quorumService.candidates(),
        toIdentityLedgerOwner,
        hostingNode,
        keyPersister,
        defaultAccountKeysFactory,
        claimUrl)
        .flatMap { nodeIdentity =>
          val adaUserWallet = buildBaseCurrencyWallet(nodeIdentity)

          userSessionFactory.register(
            sessId,
            nodeIdentity,
            hostingNode.id,
            adaUserWallet,
            subOpt.map(sub => Subscription(sub.endpoint, sub.key, sub.auth)),
            messageInBoxActorGroup)

          implicit val hostingNodeImpicit: NodeIdentity = hostingNode
          implicit val unlockedHostWalletImp: UnlockedWallet[Currency] = unlockedHostWallet
          EncryptedMessageHelper.sendMessageToMany(
            Guid(),
            welcomeMessage,
            None,
            welcomeAmount,
            Seq(user),
            5,
            None) map (rx => rx.map (_ => sessId))
        }
        .recover {
          case c: CreditTooLow =>
            problem("Identity created but could not be funded, get starz elsewhere.")

          case e: IllegalArgumentException =>
            problem(e.getMessage)

          // As in createUserBasic, the cause appears only in this log.
          case e: Throwable =>
            log.warn("Failed to create user", e)
            problem(s"User ${user} may already be taken")
        }

    }
  }

  /**
   * The message count is compared with Integer.MAX_VALUE before narrowing to Int, so for example
   * 3000000000 is reported as 2147483647 rather than wrapping to a negative number.
   */
  def countMessages(sessId: String): Result[Int] = {
    tryResult {
      for {
        us <- userSession(sessId)
      } yield {
        val c = us.messages count MessageQueryType.DefaultOrder
        if (c > Integer.MAX_VALUE) Integer.MAX_VALUE
        else c.toInt
      }
    }
  }

  /**
   * A numeric id not present in the message box makes idToGuid return None, and the .get then
   * throws NoSuchElementException inside tryResult.
   */
  def deleteMessage(sessId: String, msgId: Long): ResultOk = {
    tryResult {
      for {
        us <- userSession(sessId)
      } yield {
        us.messages
          .idToGuid(msgId)
          .map(us.messages.delete(_)).get
      }
    }
  }

  /**
   * page and limit go straight to the message box in the chosen order. Each saved message is
   * adapted asynchronously, and its guid references are turned back into numeric ids for display.
   */
  def fetchMessages(sessId: String,
                             page: Int,
                             limit: Int,
                             newestFirst: Boolean = false): Future[Result[Seq[DisplayMessage]]] = {

    tryResult {
      for {
        us <- userSession(sessId)
      } yield {
        // Fetching a page discards the attachment details and keys the session was collecting.
        // Attachments uploaded for a message must therefore be sent before the next fetchMessages
        // call.
        us.messageAttachments.clear()
        val p = if(newestFirst) {
          us.messages.page(page, limit, MessageQueryType.NewestFirst)
        } else {
          us.messages.page(page, limit, MessageQueryType.DefaultOrder)
        }
        val rs = p map { savedMessage =>
          MessageAdapter
            .adapt(savedMessage)(us.nodeId, utxoQuery, identityService, implicitCpuEc)
            .map(_.toDisplay(guid => us.messages.guidToId(guid)))
            .recover {
              case e: Throwable =>
                log.warn("Failed to adapt message", e)
                brokenDisplayMessage
            }
        }
        // Future.sequence keeps the page order. toFutureResult turns the resulting Result of a
        // Future into the Future of a Result that the signature requires.
        Future.sequence(rs)
      }

    }.toFutureResult
  }

  /**
   * No session is needed. The optional filter is passed unchanged to identityService.
   */
  def countIdentities(filter: Option[String]): Result[Long] = {
    tryResult {
      success(identityService.count(filter))
    }
  }

  /**
   * startsWith narrows the names, and page and limit select the slice returned by
   * identityService.list.
   */
  def fetchIdentities(startsWith: Option[String], page: Long, limit: Int): Result[Seq[String]] = {
    tryResult {
      success(identityService.list(startsWith, page, limit))
    }
  }

  /**
   * An empty balance from the wallet is reported as 0: the host wallet builds a zero amount of the
   * same currency, and its value is returned.
   */
  def balance(sessId: String): Result[Long] = {
    tryResult {
      for {
        us <- userSession(sessId)
      } yield {
        us.userAdaWallet.w
          .balance()
          .getOrElse(unlockedHostWallet.w.amount(0L))
          .value
      }
    }
  }

  /**
   * The session lookup is wrapped in Try, so a throwing factory becomes a failed future. A parent
   * id not found in the message box throws IllegalArgumentException inside flatMap, which also
   * fails the future, since only CreditTooLow is recovered below.
   */
  def sendEncryptedMessage(sessId: String, msg: DecryptedMessage): Future[Result[Boolean]] = {

    Future.fromTry(
      Try { userSessionFactory.apply(sessId) }
    ) flatMap {
      case Some(us) =>
        val parentGuid =
          msg.parentIdOpt map { id =>
            us.messages idToGuid id getOrElse {
              log.info("There is no guid for id {} in message box", id)
              throw new IllegalArgumentException(s"There is no guid for id ${id} in message box")
            }
          }
        val newMessageGuid = Guid(msg.guid.toByteArray)
        // Picks up whatever uploadAttachment stored in the session under this message's guid. The
        // client must therefore use the same guid for its uploads and its send.
        val messageAttachmentsOpt = us.messageAttachments.getAttachments(newMessageGuid)

        // sendMessageToMany takes the paying wallet and the sender identity implicitly. Here they
        // are the session user's, whereas the welcome paths use the host's.
        implicit val w = us.userAdaWallet
        implicit val handle = us.nodeId
        EncryptedMessageHelper.sendMessageToMany(
          newMessageGuid,
          msg.text,
          messageAttachmentsOpt,
          msg.amount,
          msg.tos,
          msg.numBlocksToLive,
          parentGuid
        ) recover {
          case c: CreditTooLow => problem(rpc.CreditTooLowProblem)
        }

      case None => Future.successful(problem(UnknownSession))
    }
  }

  /**
   * Reads the providers registered for the session user's id and copies each name and amount into
   * an RPC RegisteredProvider.
   */
  def listProviders(sessId: String): Result[Seq[RegisteredProvider]] = {
    userSession(sessId) map { us =>
      ProviderHelper.getProviders(us.nodeId.id)
          .toSeq.map(p => rpc.RegisteredProvider(p.name, p.amount))
    }
  }

  /**
   * Like the other Try-wrapped lookups below, a factory exception fails the future, while an
   * unknown session is a successful future holding a problem.
   */
  def removeProvider(sessId: String, provider: String): Future[ResultOk] = {

    Future.fromTry(
      Try { userSessionFactory.apply(sessId) }
    ) flatMap {
      case Some(us) =>
        ProviderHelper.removeProvider(provider, us.nodeId)
      case None => Future.successful(problem(UnknownSession))
    }
  }

  def addProvider(sessId: String, provider: String): Future[ResultOk] = {

    Future.fromTry(
      Try { userSessionFactory.apply(sessId) }
    ) flatMap {
      case Some(us) =>
        ProviderHelper.addProvider(provider, us.nodeId)
      case None => Future.successful(problem(UnknownSession))
    }
  }

  /**
   * A request for the placeholder id gets an empty detailed message. Every other id is loaded and
   * expanded with the session's guid-to-message lookup.
   */
  def fetchMessage(sessId: String, id: Long): Future[Result[RpcDetailedDisplayMessage]] = {
    tryResult {
      for {
        us <- userSession(sessId)
      } yield {
        if (id != brokenDisplayMessage.id) {
          val savedMessage = us.messages get id
          MessageExpander
            .expand(savedMessage)(us, identityService, utxoQuery, us.guidToSavedMessage, implicitCpuEc)

        } else Future.successful(RpcDetailedDisplayMessage.defaultInstance)
      }
    }.toFutureResult
  }

  /**
   * Reads the paywall categories stored for the session user's id. The only failure case is an
   * unknown session.
   */
  def listPaywallCategories(sessId: String): Result[Seq[PaywallCategory]] = {
    userSession(sessId) map { us =>
      PaywallHelper.getPaywallCategories(us.nodeId.id)
    }
  }

  /**
   * Stores the given category for the session user through PaywallHelper. The helper's future
   * decides the final result.
   */
  def setPaywallCategory(sessId: String, paywallCategory: PaywallCategory): Future[ResultOk] = {
    Future.fromTry(
      Try { userSessionFactory.apply(sessId) }
    ) flatMap {
      case Some(us) =>
        PaywallHelper.setPaywallCategory(us.nodeId, paywallCategory)
      case None => Future.successful(problem(UnknownSession))
    }
  }

  /**
   * Removes the named category for the session user. The session is resolved first, so an unknown
   * ID never reaches PaywallHelper.
   */
  def deletePaywallCategory(sessId: String, paywallCategory: String): Future[ResultOk] = {
    Future.fromTry(
      Try { userSessionFactory.apply(sessId) }
    ) flatMap {
      case Some(us) =>
        PaywallHelper.deletePaywallCategory(us.nodeId, paywallCategory)
      case None => Future.successful(problem(UnknownSession))
    }
  }

  /**
   * ContactHelper gets the whole session, not just the identity, to send the contact request.
   */
  def sendNewContactMessage(sessId: String, msg: NewContactMessage): Future[ResultOk] = {
    Future.fromTry(
      Try { userSessionFactory.apply(sessId) }
    ) flatMap {
      case Some(us) =>
        ContactHelper.sendRequest(us, msg)
      case None => Future.successful(problem(UnknownSession))
    }
  }

  /**
   * Looks the contact up by name in contactService without consulting the session. An unknown
   * contact or one without an avatar gives Right(None).
   */
  def avatar(sessId: String, contact: String): Result[Option[Array[Byte]]] = {
    tryResult {
      val r = contactService.findContact(contact).flatMap(_.avatar)
      success(r.map(_.toArray))
    }
  }

  /**
   * The session object is updated by copy, so the new logged-in user is written back with
   * userSessionFactory.update. Without that step the avatar would not persist for later calls.
   */
  def setAvatar(sessId: String, avatar: Option[Array[Byte]]): ResultOk = {
    userSession(sessId) map { us =>
      val updatedLoggedInUser = us.loggedInUser.update(avatar.map(akka.util.ByteString(_)))
      val updatedUs: UserSession[BASECURRENCY] = us.update(updatedLoggedInUser)
      userSessionFactory.update(sessId, updatedUs)
      true
    }
  }

  /**
   * For each contact, two current charges are read from identityService. The charge on the
   * contact's name uses nameCategoryForContact, and the charge on the user's id uses
   * contactCategoryForName. A contact with no category details makes .get throw and fails the
   * whole future.
   */
  override def listContacts(in: SessId): Future[ResultSeqContacts] = {
    Future {
      userSession(in.sessId) map { us =>
        us.loggedInUser.contacts map { contact =>
          val details = us.loggedInUser.getCategoryDetails(contact.name).get

          val amountContactHasToPay: Long = identityService.getCurrentCharge(contact.name, details.nameCategoryForContact)
          val amountUserHasToPay: Long = identityService.getCurrentCharge(us.nodeId.id, details.contactCategoryForName)

          RpcContact(
            contact.name,
            contact.avatar.map(bs => PbByteString.copyFrom(bs.toArray)),
            details.contactCategoryForName,
            amountUserHasToPay,
            details.nameCategoryForContact,
            amountContactHasToPay
          )
        }
      }
    } map (massage(_)(massageListContacts))
  }

  /**
   * The synchronous count is wrapped in Try so that an exception reaches the caller as a failed
   * future, not as a throw.
   */
  override def countIdentities(in: FilterMessage): Future[ResultCountIdentities] = {
    Future.fromTry(
      Try{ massage(countIdentities(in.filter))(massageCountIdentities) }
    )
  }

  override def fetchIdentities(in: PageParam): Future[ResultFetchIdentities] = {
    Future.fromTry(
      Try{ massage(fetchIdentities(in.filter, in.startIndex, in.limit))(massageFetchIdentities) }
    )
  }

  /**
   * Completes immediately, because logout itself is synchronous.
   */
  override def logout(in: SessId): Future[ResultLogout] = {
    Future.successful { massage(logout(in.sessId))(massageLogout) }
  }

  /**
   * Unpacks the protobuf request into the login arguments, so the returned stream is the one built
   * there.
   */
  override def login(in: LoginMessage): Source[ResultLogin, NotUsed] = {
    login(in.sessId, in.user, in.tag, in.authType, in.password, in.subscription)
  }

  override def createUser(in: CreateUserMessage): Future[ResultCreateUser] = {
    createUser(in.sessId, in.user, in.password, in.password2, in.subscription)
      .map(massage(_)(massageCreateUser))
  }

  /**
   * Builds the signer details from the request. The user name becomes a NodeIdTag, publicKeyId is
   * encoded as UTF-8 bytes, and the key bytes are paired with the declared key type.
   */
  override def createUserBasic(in: CreateUserBasicMessage): Future[ResultCreateUser] = {
    createUserBasic(in.sessId,
      SignerVerifierDetails(
        nodeIdTag = NodeIdTag(in.user),
        publicKeyId = in.publicKeyId.map(_.getBytes(StandardCharsets.UTF_8)),
        publicKey = TypedPublicKey(PublicKey(in.publicKey.toByteArray), in.keyType),
        securityLevel = in.securityLevel,
        signerType = in.signerType,
        interactionType = in.interactionType,
      ),
      in.subscription
    ) .map(massage(_)(massageCreateUser))
  }

  override def countMessages(in: SessId): Future[ResultCountMessages] = {
    Future.successful(massage(countMessages(in.sessId))(massageCountMessages))
  }

  /**
   * Flattens the page into one element per message. A Left becomes a failed stream whose
   * RuntimeException carries the problem message.
   */
  override def fetchMessages(in: FetchMessagesMessage):
    Source[DisplayMessage, NotUsed] = {
    Source.future(fetchMessages(in.sessId, in.page, in.limit, in.newestFirst) flatMap {
      case Right(msgs) => Future.successful(msgs.toList)
      case Left(problem) => Future.failed(new RuntimeException(problem.msg))
    }).mapConcat(identity)

  }

  override def fetchMessage(in: MessageIdMessage): Future[ResultDetailedDisplayMessage] = {
    fetchMessage(in.sessId, in.id) map (massage(_)(massageDetailedDisplayMessage))
  }

  override def balance(in: SessId): Future[ResultBalance] = {
    Future.successful(massage(balance(in.sessId))(massageBalance))
  }

  override def sendEncryptedMessage(in: DecryptedMessageMessage): Future[ResultSendEncryptedMessage] = {
    // The .get runs before any future exists. A request without decryptedMsg therefore throws
    // NoSuchElementException from this call.
    sendEncryptedMessage(in.sessId, in.decryptedMsg.get) map (massage(_)(massageSendEncryptedMessage))
  }

  override def sendNewContactMessage(in: NewContactMessageMessage): Future[ResultSendNewContactMessage] = {
    sendNewContactMessage(in.sessId, in.newContact.get) map (massage(_)(massageSendNewContactMessage))
  }

  override def listProviders(in: SessId): Future[ResultRegisteredProviders] = {
    // listProviders is synchronous. It is lifted into a completed future only so that massage can
    // run through map.
    Future.successful(listProviders(in.sessId))  map (massage(_)(massageListProviders))
  }

  override def removeProvider(in: ProviderMessage): Future[ResultRemoveProvider] = {
    removeProvider(in.sessId, in.provider) map (massage(_)(massageRemoveProvider))
  }

  override def addProvider(in: ProviderMessage): Future[ResultAddProvider] = {
    addProvider(in.sessId, in.provider) map (massage(_)(massageAddProvider))
  }

  override def listPaywallCategories(in: SessId): Future[SeqPaywallCategoryResult] = {
    Future.successful(massage(listPaywallCategories(in.sessId))(massageSeqPaywallCategory))
  }

  override def setPaywallCategory(in: SetPaywallCategoryMessage): Future[ResultSetPaywallCategory] = {
    setPaywallCategory(in.sessId, in.category.get) map (massage(_)(massageSetPaywallCategory))
  }

  override def deletePaywallCategory(in: DeletePaywallCategoryMessage): Future[ResultDeletePaywallCategory] = {
    deletePaywallCategory(in.sessId, in.category) map (massage(_)(massageDeletePaywallCategory))
  }

  override def deleteMessage(in: MessageIdMessage): Future[ResultDeleteMessage] = {
    Future.successful (massage(deleteMessage(in.sessId, in.id))(massageDeleteMessage))
  }

  override def avatar(in: AvatarMessage): Future[ResultAvatar] =
  {
    Future.successful(massage(avatar(in.sessId, in.contact))(massageAvatar))
  }

  override def setAvatar(in: BytesMessage): Future[ResultSetAvatar] =
  {
    Future.successful(massage(setAvatar(in.sessId, in.bs.map(_.toByteArray)))(massageSetAvatar))
  }

  /**
   * Reads the current provider charge for the logged-in user's name through chargeHelper.
   */
  override def getProviderCharge(in: SessId): Future[ResultProviderCharge] = {
    Future.successful(
      userSession(in.sessId)
        .map (us => chargeHelper.getProviderCharge(us.loggedInUser.name))
    ) map (massage(_)(massageProviderCharge))
  }

  /**
   * An unknown session short-circuits to a problem. Otherwise the optional charge from the request
   * is set for the session identity.
   */
  override def setProviderCharge(in: SetProviderMessage): Future[ResultProviderCharge] = {
    (userSession(in.sessId) match {
      case Left(p) => Future.successful(problem(p.toAppError))
      case Right(us) => chargeHelper.setProviderCharge(us.nodeId, in.chargeOpt)
    }) map (massage(_)(massageProviderCharge))
  }

  /**
   * A Failure from the registered-provider listing becomes a RegisteredProvidersError carrying the
   * exception message. Success copies each provider's name and amount.
   */
  override def listRegisteredProviders(in: PageParam): Future[ResultRegisteredProviders] = {
    Future {
      ProviderHelper.listRegisteredProviders(in.startIndex, in.limit) match {
        case Failure(e) =>
          ResultRegisteredProviders(
            ResultRegisteredProviders.Either.Problem(
              AppError("RegisteredProvidersError", e.getMessage)))

        case Success(providers) => ResultRegisteredProviders(
          ResultRegisteredProviders.Either.Value(
            rpc.RegisteredProviders(providers.map { provider =>
              RegisteredProvider(provider.name, provider.amount)
            })
          )
        )
      }
    }
  }

  /**
   * An unknown session gives an empty event stream rather than a failure, so the client sees the
   * stream simply end.
   */
  override def getEvents(in: SessId): Source[Event, NotUsed] = {
    userSession(in.sessId) match {
      case Left(_) => Source.empty
      case Right(us) =>
        us.createEventSource
    }
  }

  /**
   * Returns the total charge from the session user to in.user. asResult converts the helper's
   * reply into a Result.
   */
  override def costToContact(in: CostToContactMessage): Future[ResultCostToContact] = {
    Future {
      userSession(in.sessId) flatMap { us =>
        chargeHelper.getTotalChargeFromTo(us.nodeId.id, in.user).asResult
      }
    } map (massage(_)(massageCostToContact))
  }

  /**
   * The upload arrives as a stream: one header message with file details and the session ID, then
   * chunk messages. The chunks are turned into an InputStream that is encrypted and saved once the
   * header has identified the session.
   */
  override def uploadAttachment(in: Source[UploadFileMessage, NotUsed]): Future[UploadFileDetails] = {

    // A read on the resulting InputStream waits at most 30 seconds for the next chunk before
    // failing.
    val inputStreamSink = StreamConverters.asInputStream(FiniteDuration(30, TimeUnit.SECONDS))
    val headerPromise = Promise[UploadFileDetails]()

    // The first element carries the file details, the rest are the file chunks
    val minusHeaderSource = in prefixAndTail 1 flatMapConcat {
      case (headerSeq, remainingStream) =>
        // Completing headerPromise starts the save below, which then pulls the remaining chunks
        // through the InputStream.
        val newHeader = headerSeq.head.getDetails
        headerPromise success newHeader
        // Each chunk's protobuf bytes are viewed as a read-only buffer and copied into an Akka
        // ByteString for the sink.
        remainingStream map (uploadMsg => akka.util.ByteString(uploadMsg.options.chunk.get.part.asReadOnlyByteBuffer()))
    }

    // Running the stream now is what pulls the header. The returned InputStream is handed to
    // saveEncrypted later, which reads it to the end.
    val input = minusHeaderSource runWith inputStreamSink

    headerPromise.future map { newHeader =>

      userSessionFactory.apply(newHeader.sessId) match {
        case None =>
          // Closing the stream releases the upload before failing, so the remaining chunks are not
          // left waiting on an unread InputStream.
          input.close()
          throw new IllegalArgumentException("Bad session Id, not loggged in")
        case Some(us) =>
          val attachments = attachmentsService.localAttachmentsService.forUser(us.loggedInUser.name)
          val guid = Guid(newHeader.guid.toByteArray)
          // The session keeps one attachment set per message guid, and its key encrypts every file
          // saved under that guid.
          val sessionAttachments = us.messageAttachments(guid)
          // This blocks the cpuEc thread while the whole file is read, and .get turns a failed
          // save into a failed future. The returned size is recorded in the attachment details
          // that sendEncryptedMessage later attaches.
          val size = attachments
            .saveEncrypted(guid, newHeader.fileName, newHeader.fileType, sessionAttachments.key, input)
            .get

          val newDetails = MessageEcryption.AttachmentDetails(newHeader.fileName, newHeader.fileType, size)
          us.messageAttachments.addDetails(guid, newDetails)
          newHeader
      }
    }
  }

  /**
   * Only files recorded in this session's attachments for that guid can be downloaded. The file is
   * found through the recorded provider, decrypted with the session key and the stored iv, and
   * streamed back as chunk messages.
   */
  override def downloadAttachment(inMsg: DownloadFileDetailsMessage): Source[UploadFileMessage, NotUsed] = {

    userSessionFactory.apply(inMsg.sessId) match {

      case None => Source.failed(new IllegalArgumentException("Bad session Id, not loggged in"))
      case Some(us) =>
        val in = inMsg.details.get
        val guid = Guid(in.guid.toByteArray)

        us.messageAttachments.getAttachments(guid) match {
          // The guard checks the file name against the session's recorded details. A known guid
          // with an unrecorded name falls to the Some(_) case below with a different error.
          case Some(sessionAttachments) if sessionAttachments.attachmentDetails.exists(_.name == in.fileName) =>

            attachmentsService.find(sessionAttachments.attachmentProvider, guid, in.fileName) match {
              case None => Source.failed(new IllegalArgumentException(s"No such file ${in.fileName} ${guid}"))
              case Some(encryptedAttachment) =>
                val encryptedInputStream = encryptedAttachment.input
                val clearInputStream = CBCStreamEncryption.decrypt(
                  encryptedInputStream,
                  sessionAttachments.key,
                  encryptedAttachment.iv)

                // The decrypted stream is opened lazily by the factory. The IOResult materialised
                // value is dropped so the return type matches Source[_, NotUsed].
                val byteStringSource: Source[akka.util.ByteString, Future[akka.stream.IOResult]] =
                  StreamConverters.fromInputStream(() => clearInputStream)

                byteStringSource map { bs =>
                  UploadFileMessage(
                    UploadFileMessage.Options.Chunk(
                      rpc.Chunk(
                        PbByteString.copyFrom(bs.asByteBuffer)
                      )
                    )
                  )
                } mapMaterializedValue(_ => NotUsed)

            }

          case Some(_) => Source.failed(new IllegalArgumentException(s"No such file in session ${in}"))
          case None => Source.failed(new IllegalArgumentException(s"No such guid in session ${in.guid} ${in.fileName}"))

        }
    }
  }

  /**
   * Deletes the named file from the user's local attachments. The reply is true only when exactly
   * one file was removed, so a missing file gives success(false), not a problem.
   */
  override def deleteAttachment(in: DownloadFileDetailsMessage): Future[ResultDeleteAttachment] = {
    Future {
      userSessionFactory.apply(in.sessId) match {
        case None =>
          problem(RpcErrors.noSessionError)

        case Some(us) =>
          val attachments = attachmentsService.localAttachmentsService.forUser(us.loggedInUser.name)
          val details = in.details.get
          val guid = Guid(details.guid.toByteArray)
          val numDeleted = attachments
            .delete(guid, details.fileName)
            .get

          success(numDeleted == 1)
      }
    } map (massage(_)(massageDeleteAttachment))

  }

  override def hostDecrypt(in: HostEncrypDecryptMessage): Future[ResultHostDecrypt] = {
    hostDecrypt (in.messageToEnDecrypt) map (massage(_)(massageHostDecrypt))
  }

  override def hostEncrypt(in: HostEncrypDecryptMessage): Future[ResultHostEncrypt] = {
    hostEncrypt (in.messageToEnDecrypt) map (massage(_)(massageHostEncrypt))
  }

  /**
   * An unparsable input fails the future inside Future.fromTry. A parsed value is decrypted with
   * the host's shared secret at SecurityLevel1, and the plaintext bytes are read as UTF-8.
   */
  def hostDecrypt(base64EncodedECEncryption: String): Future[Result[String]] = {
    Future.fromTry(Try (ECEncryption.fromBase64Encoded(base64EncodedECEncryption))) flatMap { ec =>
      ECEncryption.decrypt(ec, hostingNode.sharedSecretCreator(SignerSecurityLevels.SecurityLevel1)) map { decrypted =>
        success(new String(decrypted, StandardCharsets.UTF_8))
      }
    }
  }

  /**
   * Encrypts the UTF-8 bytes to the public key of the host's default verifier, and returns the
   * result as a base64 string.
   */
  def hostEncrypt(stringToEncrypt: String): Future[Result[String]] = {
    for {
      asBytes <- Future.fromTry(Try (stringToEncrypt.getBytes(StandardCharsets.UTF_8)))
      ec = ECEncryption.encrypt(hostingNode.defaultNodeVerifier.verifier.typedPublicKey, asBytes)
      ecEnc = success(ec.encodedAsBase64String)
    } yield ecEnc
  }

  /**
   * A client with no recorded balance is reported as 0 rather than as a problem.
   */
  override def clientBalance(in: ClientBalanceMessage): Future[ResultClientBalance] = {
    Future {
      userSessionFactory.apply(in.sessId) match {
        case None => problem(RpcErrors.noSessionError)
        case Some(us) =>
          us.userAdaWallet.w.clientBalance(in.client) match {
            case None => success(0L)
            case Some(bal) => success(bal.value)
          }
      }
    } map (massage(_)(massageClientBalance))
  }

  /**
   * payTrustee fails synchronously (a Try Failure, which is logged and reported) or returns a
   * future commit result. Only an InternalCommit counts as success, and any other result becomes
   * the same transferError message.
   */
  override def sendToTrustee(in: ToTrusteeMessage): Future[ResultTrusteeMessage] = {
    (userSessionFactory.apply(in.sessId) match {
      case None =>
        Future successful problem(RpcErrors.noSessionError)
      case Some(us) =>
        val failMsg = s"Failed to transfer ${in.amount} to ${in.trustee}"
        us.userAdaWallet.payTrustee(in.amount, in.trustee) match {
          case Failure(e) =>
            log.error(failMsg, e)
            Future.successful(problem(RpcErrors.transferError(failMsg)))

          case Success(f) => f map {
            case _: InternalCommit => success(true)
            case _ =>
              problem(RpcErrors.transferError(failMsg))
          }

        }

    }) map (massage(_)(massageTrusteeMessage))
  }

  /**
   * The withdrawal is encumbered to the client identity through encumberToIdentity. The result
   * mapping matches sendToTrustee: only an InternalCommit is true.
   */
  override def withdrawFromClientAccount(in: ClientWithdrawMessage):
    Future[ResultWithdrawFromClientAccount] = {
    (userSessionFactory.apply(in.sessId) match {

      case None =>
        Future successful problem(RpcErrors.noSessionError)
      case Some(us) =>
        val failMsg = s"Failed to transfer ${in.amount} to ${in.client}"
        val enc = us.userAdaWallet.w.encumberToIdentity(0L, in.client)
        us.userAdaWallet.withdrawClientMoney(in.amount, in.client, enc) match {
          case Failure(e) =>
            log.error(failMsg, e)
            Future.successful(problem(RpcErrors.transferError(failMsg)))

          case Success(f) => f map {
            case _: InternalCommit => success(true)
            case _ =>
              problem(RpcErrors.transferError(failMsg))
          }

        }

    }) map (massage(_)(massageWithdrawFromClientAccount))

  }

  /**
   * No session is checked here. Both the service and client tokens are required, and the refund
   * flag chooses between apiHostHelper.refund and apiHostHelper.charge. A missing token gives
   * noTokensError.
   */
  override def chargeClientAccount(in: ChargeClientsAccountMessage):
    Future[ResultChargeClientsAccount] = {

      Future {
        (in.service, in.client, in.refund) match {
          case (Some(proxyToken), Some(clientToken), false) =>
            apiHostHelper.charge(proxyToken, clientToken)

          case (Some(proxyToken), Some(clientToken), true) =>
            apiHostHelper.refund(proxyToken, clientToken)

          case _ =>
            problem(RpcErrors.noTokensError)
        }
      } map (massage(_)(massageChargeClientsAccount))
  }

  /**
   * The transfer is synchronous inside the future. A Failure is logged with both client names and
   * the amount before being reported.
   */
  override def transferBetweenClientAccounts(in: BetweenClientsTransferMessage):
    Future[ResultTransferBetweenClientAccounts] = {
    Future {
      userSessionFactory.apply(in.sessId) match {
        case None =>
          problem(RpcErrors.noSessionError)

        case Some(us) =>
          us.userAdaWallet.transferBetweenClients(
            in.amount, in.fromClient, in.toClient) match {
            case Failure(e) =>
              val failMsg = s"Failed to transfer ${in.amount} " +
                s"from ${in.fromClient} " +
                s"to ${in.toClient}"
              log.error(failMsg, e)
              problem(RpcErrors.transferError(failMsg))
            case Success(_) =>
              success(true)
          }
      }

    } map (massage(_)(massageTransferBetweenClientAccounts))
  }

  override def currencyWithdrawal(in: WithdrawCurrencyMessage): Future[ResultCurrencyWithdrawal] = {
    (userSessionFactory.apply(in.sessId) match {
      case None =>
        Future successful problem(RpcErrors.noSessionError)
      case Some(us) =>

        // The user id is appended to the exit instructions. For example, instructions "abc" from
        // user "alice" become "abc:alice" inside the oracle encumbrance.
        val exitInstructionsPlusUser = s"${in.exitInstructions}:${us.nodeId.id}"
        val out = TxOutput(in.amount, OracleWithdrawEncumbrance(exitInstructionsPlusUser))
        // The whole amount goes to a single oracle-withdraw output. The three tx outcomes map to
        // true, tempNackError, and an InternalError carrying the nack's message.
        val transfer = Transfer(in.amount, Int.MaxValue, Seq(out))
        us.userAdaWallet.payAsync(transfer) map {
          case _: InternalCommit => success(true)
          case _: InternalTempNack => problem(RpcErrors.tempNackError)
          case nack: InternalNack => problem(AppError("InternalError", nack.txMsg.msg))

        }

    }) map (massage(_)(massageCurrencyWithdrawal))

  }

  /**
   * The attribute is cast to BearerAuthorizationAttribute, and only the hash of the secret is
   * returned. A user with no bearer attribute gets Right(None).
   */
  override def getHashedIdentityBearerAttribute(in: SessId):
    Future[ResultGetHashedIdentityBearerAttribute] = {
    Future {
      userSession(in.sessId) map { us =>
        identityService.attribute(
          us.loggedInUser.name,
          SystemAttributeCategory.BearerAuthorization) map(_.asInstanceOf[BearerAuthorizationAttribute]
        ) map (_.hashOfSecret.hashedSecretAsString)
    }} map (massage(_)(massageGetHashedIdentityBearerAttribute))
  }

  override def createIdentityBearerAttribute(in: SessId):
    Future[ResultCreateIdentityBearerAttribute] = {
    (userSessionFactory.apply(in.sessId) match {
      case None =>
        Future.successful(problem("No session found, not logged in"))

      case Some(us) =>
        // A fresh AES key serves as the bearer secret. Only its hash is written to the identity
        // ledger, so the url-safe base64 form returned after commit is the only time the plain
        // secret is available.
        val secret = AESDetails.generateAESKey()
        val hashed = HashedSecret.hashSecret(secret.value)
        val tx = SetAttribute(us.loggedInUser.name, BearerAuthorizationAttribute(hashed))
        simplySignedIdentityLedgerItem(us.nodeId, tx) flatMap { le =>
          // whenCommitted waits for the ledger outcome. Anything other than an InternalCommit is
          // logged at debug and reported as a retryable failure.
          sendTx(le).whenCommitted map {
            _.internalCommit
          } map {
            case _: InternalCommit =>
              success(HashedSecret.asUrlSafeBase64String(secret.value))
            case other =>
              log.debug("failed to set attribute {}", other)
              problem("Failed to set attribute. Try again.")
          }
        }

    }) map (massage(_)(massageCreateIdentityBearerAttribute))
  }

  override def listClientBalances(in: ListClientBalancesMessage):
    Future[ResultClientBalancesMessage] = {
    Future {
      userSession(in.sessId) map { us =>
        // Pages the wallet's client balances from startIndex. Each entry carries the balance value
        // and client, and 0L fills the third ClientBalance field.
        us.userAdaWallet.w.clientBalances(in.startIndex, in.pageSize) map(cb => ClientBalance(cb.balance.value, cb.client, 0L))
    }} map (massage(_)(massageSeqClientBalanceMessages))
  }

  override def getEmail(in: SessId): Future[ResultGetEmail] = {
    Future {
      userSession(in.sessId) map { us =>
        // collect keeps only an EmailAttribute's address. No attribute, or one of another type,
        // gives Right(None).
        identityService.attribute(
          us.loggedInUser.name,
          SystemAttributeCategory.Email) collect {
          case EmailAttribute(address) => address
        }
    }} map (massage(_)(massageGetEmail))
  }

  /**
   * The email is returned only after the signed attribute change commits. The outer fold turns an
   * unknown session into a completed problem future.
   */
  override def setEmail(in: SetEmailMessage): Future[ResultSetEmail] = {
    (userSession(in.sessId) map { us =>
      val tx = SetAttribute(us.loggedInUser.name, EmailAttribute(in.email))
      simplySignedIdentityLedgerItem(us.nodeId, tx) flatMap { le =>
        sendTx(le).whenCommitted map {
          _.internalCommit
        } map {
          case _: InternalCommit =>
            success(in.email)
          case other =>
            log.debug("failed to set attribute {}", other)
            problem("Failed to set attribute (email). Try again.")
        }
      }
    }).fold(
      p => Future.successful(problem(p)),
      identity) map (massage(_)(massageSetEmail))
  }

  override def getPreparedForSystemUpdate(in: GetPreparedForSystemUpdateMessage): Future[ResultGetPreparedForSystemUpdate] = {
    (userSession(in.sessId) map { someLoggedInUser =>

      // Both queries run concurrently. Their results come back in a Seq and are taken apart by
      // position: signatories first, completion flag second.
      Future.sequence(Seq(
        systemServiceQuery.getSignatories(in.uniqueUpdateId),
        systemServiceQuery.isUpdatePreparationComplete(in.uniqueUpdateId))) map{

          case Seq(signatories: Seq[String], isPrepared: Boolean) =>
            success(PreparedForSystemUpdate(
              currentSignatories = Option(SeqString(signatories)),
              updatePreparationComplete = isPrepared))

      }

    }).fold(
      p => Future.successful(problem(p)),
      identity) map (massage(_)(massageResultGetPreparedForSystemUpdate))
  }

  /**
   * preparedOrCancel chooses between a PreparedToUpdate and a CancelUpdate, both stamped with the
   * current block height. The item is signed as a system-ledger item and submitted.
   */
  override def respondSystemUpdateProposal(in: SystemUpdateProposalResponseMessage): Future[ResultRespondSystemUpdateProposal] = {
    (userSession(in.sessId) map { us =>
      val currentHeight = getCurrentBlockHeight()

      val tx = {
        if(in.preparedOrCancel) PreparedToUpdate(currentHeight , in.uniqueUpdateId)
        else CancelUpdate(currentHeight, in.uniqueUpdateId)
      }

      signedSystemLedgerItem(us.nodeId, tx) flatMap { ledgerItem =>
        sendTx(ledgerItem).whenCommitted map {
          _.internalCommit
        } map (_ =>
          success(true)) recover {

          case nack: NackTxResult if nack.value != null =>
            problem(AppError(nack.value.txMsg.code, nack.value.txMsg.msg))

          case tempNack: TempNackTxResult =>
            problem(AppError(tempNack.value.txMsg.code, tempNack.value.txMsg.msg))

        }
      }
    }).fold(
      p => Future.successful(problem(p)),
      identity) map (massage(_)(massageRespondSystemUpdateProposal))
  }

  override def createSystemUpdateProposal(in: CreateSystemUpdateProposalMessage): Future[ResultCreateSystemUpdateProposal] = {
    (userSession(in.sessId) map { us =>
      val currentHeight = getCurrentBlockHeight()
      // The checksum must decode from base64 before anything is signed. A bad value is logged at
      // debug and returned as a problem, and no transaction is sent.
      Try {in.checksumBase64.fromBase64Str} match {
        case Failure(ex) =>
          log.debug("Failed to decode checksum", ex)
          Future.successful(
            problem(s"Cannot base 64url decode ${in.checksumBase64} to array")
          )

        case Success(chksumAry) =>
          // The proposal records the current height, the threshold height, the update id, the
          // download URL and the decoded checksum as a Digest32.
          val tx = UpdateNotification(
            currentHeight,
            in.thresholdBlockHeight,
            in.uniqueUpdateId,
            in.downloadUrl,
            Digest32(chksumAry))

          signedSystemLedgerItem(us.nodeId, tx) flatMap { ledgerItem =>
            sendTx(ledgerItem).whenCommitted map {
              _.internalCommit
            } map (_ =>
              success(true)) recover {

              case nack: NackTxResult if nack.value != null =>
                problem(AppError(nack.value.txMsg.code, nack.value.txMsg.msg))

              case tempNack: TempNackTxResult if tempNack.value != null =>
                problem(AppError(tempNack.value.txMsg.code, tempNack.value.txMsg.msg))

            }
          }
      }
    }).fold(
      p => Future.successful(problem(p)),
      identity) map (massage(_)(massageCreateSystemUpdateProposal))
  }

}
