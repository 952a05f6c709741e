package com.braberix.headstart.heft.messages;

/**
 * HEFT message. A message the point of sales has to act on passes itself to the matching visitor.
 */
public abstract class Message {

    public void accept(Visitor visitor) throws Exception {
    }

    public interface Visitor {
    }
}
