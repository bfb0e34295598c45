/*
 * Runs a Dubbo provider and consumer in one process, so each greet call passes through both CAT
 * filters. The service is exported on a free local port without a registry, and the reference
 * targets that port by direct URL. Calls are made under one outer transaction, so the consumer's
 * call transactions nest under it while the provider prints the tree it joined. Shutdown destroys
 * the reference first, then all Dubbo protocols.
 */
package com.ixneto.cat.example;

import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.DubboShutdownHook;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.dianping.cat.Cat;
import com.dianping.cat.message.Transaction;

/**
 * Exports a GreetingService with the provider filter, refers to it directly with the consumer filter,
 * and greets each name given on the command line inside one CAT transaction.
 */
public class ExampleApp {

    public static void main(String[] names) {
        ApplicationConfig application = new ApplicationConfig("cat-example");
        // QoS is turned off so the example opens no QoS port.
        application.setQosEnable(false);
        ProtocolConfig protocol = new ProtocolConfig("dubbo", NetUtils.getAvailablePort());
        protocol.setHost("127.0.0.1");

        ServiceConfig<GreetingService> service = new ServiceConfig<>();
        service.setApplication(application);
        // With no registry, the consumer can reach the service only through the direct URL set
        // below.
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        service.setProtocol(protocol);
        service.setInterface(GreetingService.class);
        service.setRef(new GreetingServiceImpl());
        service.setFilter("providerCatLogFilter");
        service.export();

        ReferenceConfig<GreetingService> reference = new ReferenceConfig<>();
        reference.setApplication(application);
        reference.setInterface(GreetingService.class);
        reference.setUrl("dubbo://127.0.0.1:" + protocol.getPort());
        reference.setFilter("consumerCatLogFilter");
        GreetingService greetings = reference.get();

        Transaction outer = Cat.newTransaction("Example", "greet");
        for (String name : names) {
            try {
                System.out.println("reply: " + greetings.greet(name));
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        // Prints the outer transaction before complete ends it, showing the consumer's calls
        // nested under it.
        System.out.println("consumer's CAT tree " + Cat.getManager().getThreadLocalMessageTree().getMessageId()
                + ":\n" + outer);
        outer.complete();

        reference.destroy();
        DubboShutdownHook.getDubboShutdownHook().destroyAll();
    }
}
