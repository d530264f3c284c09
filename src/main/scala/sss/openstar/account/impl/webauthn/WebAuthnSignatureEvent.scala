package sss.openstar.account.impl.webauthn

import sss.openstar.BusEvent

/**
  * The client is asked to sign a message to validate attempt to correct identity
  */
case class WebAuthnSignatureEvent(messageToSign: Array[Byte]) extends BusEvent
