/*
 * Answers greetings on the provider side. After each call, returning or throwing, it prints the
 * thread's CAT tree id and the innermost open transaction, so the provider's ids can be compared
 * with the consumer's printout.
 */
package com.ixneto.cat.example;

import com.dianping.cat.Cat;
import com.dianping.cat.message.spi.MessageTree;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GreetingServiceImpl implements GreetingService {

    private static final Logger log = LogManager.getLogger(GreetingServiceImpl.class);

    @Override
    public String greet(String name) {
        try {
            if (name.isEmpty()) {
                IllegalArgumentException e = new IllegalArgumentException("empty name");
                // Logged before throwing, while the provider's call is still in progress.
                log.error("rejected an empty name", e);
                throw e;
            }
            return "Hello, " + name;
        } finally {
            MessageTree tree = Cat.getManager().getThreadLocalMessageTree();
            System.out.println("provider's CAT tree " + tree.getMessageId() + ":\n"
                    + Cat.getManager().getPeekTransaction());
        }
    }
}
