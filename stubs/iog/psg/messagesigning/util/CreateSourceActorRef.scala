// Stand-in for iog.psg.messagesigning.util.CreateSourceActorRef: an actor ref whose messages become the elements of a Source.
package iog.psg.messagesigning.util

import akka.NotUsed
import akka.actor.{ActorRef, Status}
import akka.stream.scaladsl.Source
import akka.stream.{CompletionStrategy, Materializer, OverflowStrategy}

object CreateSourceActorRef {
  /** The ref is live at once: messages sent before the Source runs are buffered; Status.Success ends it after them. */
  def apply[T]()(implicit mat: Materializer): (ActorRef, Source[T, NotUsed]) =
    Source.actorRef[T]({ case Status.Success => CompletionStrategy.draining }: PartialFunction[Any, CompletionStrategy], PartialFunction.empty, 256,
      OverflowStrategy.dropHead).preMaterialize()
}
