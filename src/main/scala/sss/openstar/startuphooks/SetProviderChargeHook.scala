/*
 * Sets or removes this node's provider charge at startup, based on the optional config setting
 * provider.charge. On DoNextHook it reads the setting, calls ChargeHelper.setProviderCharge and
 * pipes the future's result back to this actor. The Left, Right or Status.Failure reply that comes
 * back is logged and turned into HookDone. A missing or unrecognised setting skips straight to
 * HookDone, so every path ends by sending HookDone.
 */
package sss.openstar.startuphooks

import akka.actor.{ActorContext, ActorRef, Status}
import akka.actor.Actor.Receive

import akka.pattern.pipe
import com.typesafe.config.Config
import sss.ancillary.Logging
import sss.openstar.StartupHooks._
import sss.openstar.account.NodeIdentity
import sss.openstar.controller.ChargeHelper
import sss.openstar.tools.SendTxSupport
import SendTxSupport.SendTx

class SetProviderChargeHook(chargeHelper: ChargeHelper,
                            config: Config,
                            nodeIdentity: NodeIdentity,
                            override val nextHook: NextHook = terminatingHook)
                           (implicit sendTx: SendTx) extends NextHookImpl with Logging {

  def setProviderChargeHook(self:ActorRef, context:ActorContext): Receive = {
    import context.dispatcher

    // Hook-done handling is tried first, and only messages it does not match fall through to the
    // cases below.
    handleHookDone(self, context) orElse {
      case Left(problem) =>
        log.warn(s"SetProviderCharge problem $problem")
        self ! HookDone

      case Right( result) =>
        log.info(s"SetProviderCharge result $result")
        self ! HookDone

      case Status.Failure(e) =>
        log.error(s"Startuphooks runSetProviderChargeHook problem", e)
        self ! HookDone

      case DoNextHook =>
        val chargePath: String = "provider.charge"
        if (config.hasPath(chargePath)) {
          // Typesafe Config returns a whole number such as 250 as java.lang.Integer, which is
          // matched below. A value too large for an Int comes back as a Long and, like 2.5,
          // reaches the warning case.
          config.getAnyRef(chargePath) match {
            case s: Integer =>
              log.info(s"Setting provider charge for ${nodeIdentity.id} to $s.")
              chargeHelper.setProviderCharge(
                nodeIdentity,
                Some(s.toLong)) pipeTo self
            case s:String if "none".equalsIgnoreCase(s) =>
              log.info(s"$chargePath is 'none', removing provider charge attribute for ${nodeIdentity.id} ")
              chargeHelper.setProviderCharge(
                nodeIdentity,
                None) pipeTo self
            case s => log.warn(s"Couldn't understand setting provider.charge $s")
              self ! HookDone
          }
        } else self ! HookDone
    }
  }
}
