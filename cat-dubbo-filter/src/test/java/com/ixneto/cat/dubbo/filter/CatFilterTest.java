/*
 * Runs the Dubbo CAT filters through Dubbo's Filter extension loader against an in-memory invoker,
 * so no network or registry is involved, and checks the messages they record. Each test runs
 * inside an outer CAT transaction opened before it and completed after it. Every filter call
 * therefore adds its transaction as the newest child of that outer transaction, which
 * lastTransaction reads back. The side URL parameter picks consumer or provider behaviour, and
 * attachments on RpcContext or on the invocation carry the CAT ids between the two sides.
 */
package com.ixneto.cat.dubbo.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.remoting.TimeoutException;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.RpcResult;
import com.dianping.cat.Cat;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.Transaction;
import com.dianping.cat.message.spi.MessageTree;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CatFilterTest {

    /**
     * Its methods are never called: invoke sets the method name to greet and uses the interface
     * for the URL path, so the transactions are named GreetingService.greet.
     */
    public interface GreetingService {
        String greet(String name);
    }

    private static final String DOMAIN = "cat-filter-test"; // app.name in the test resources

    /**
     * Every filter transaction in a test nests under this one, and its children list is what the
     * assertions read.
     */
    private Transaction outer;

    @Before
    public void openOuterTransaction() {
        // Clears attachments and a remote address left on this thread's RpcContext by an earlier
        // test, because the consumer test copies all attachments and the provider test sets a
        // remote address.
        RpcContext.removeContext();
        outer = Cat.newTransaction("Test", "filter");
    }

    @After
    public void closeOuterTransaction() {
        outer.complete();
    }

    @Test
    public void consumerTracesTheCallAndSendsTheCatIds() {
        Map<String, String> sent = new HashMap<>();
        // The body runs where the remote call would, so copying RpcContext attachments here
        // captures exactly what the consumer filter attached for the provider.
        Result result = invoke("consumerCatLogFilter", GreetingService.class, "consumer", new RpcInvocation(), inv -> {
            sent.putAll(RpcContext.getContext().getAttachments());
            return new RpcResult("hi");
        });

        assertEquals("hi", result.getValue());
        Transaction call = lastTransaction();
        assertEquals("PigeonCall", call.getType());
        assertEquals("GreetingService.greet", call.getName());
        assertEquals(Message.SUCCESS, call.getStatus());
        // The child id sent to the provider must equal the data of the RemoteCall event, which
        // ties the consumer's call to the provider's tree.
        assertEquals(sent.get("_catChildMessageId"), find(call, "RemoteCall").getData());
        // The parent id is the consumer's own current message id, taken from this thread's tree,
        // which holds the outer transaction.
        assertEquals(Cat.getManager().getThreadLocalMessageTree().getMessageId(), sent.get("_catParentMessageId"));
        assertNotNull(sent.get("_catRootMessageId"));
        assertEquals(DOMAIN, sent.get("_catConsumerApp"));
        // The server host comes from the invoker URL, and the app comes from the jar of the
        // interface, which for a test-classes folder is DOMAIN.
        assertEquals("127.0.0.1", find(call, "PigeonCall.server").getName());
        assertEquals(DOMAIN, find(call, "PigeonCall.app").getName());

        // A consumer filter on a URL marked side=provider records a plain Call transaction instead
        // of PigeonCall.
        assertEquals("Call", traced("consumerCatLogFilter", GreetingService.class, "provider").getType());
    }

    @Test
    public void providerJoinsTheConsumersTree() {
        // These attachments are laid out the way a consumer filter sends them; the provider filter
        // must adopt them as its own tree ids.
        RpcInvocation invocation = new RpcInvocation();
        invocation.setAttachment("_catRootMessageId", "root-id");
        invocation.setAttachment("_catParentMessageId", "parent-id");
        invocation.setAttachment("_catChildMessageId", "child-id");
        invocation.setAttachment("_catConsumerApp", "consumer-app");
        // The provider reports this remote host as the client, and also as the app when no
        // consumer app is attached, as the second call below checks.
        RpcContext.getContext().setRemoteAddress("consumer.host", 30000);

        invoke("providerCatLogFilter", GreetingService.class, "provider", invocation, inv -> new RpcResult());

        Transaction service = lastTransaction();
        assertEquals("PigeonService", service.getType());
        // The provider takes the sent child id as its own message id, so the consumer's RemoteCall
        // event and this tree share one id.
        MessageTree tree = Cat.getManager().getThreadLocalMessageTree();
        assertEquals("child-id", tree.getMessageId());
        assertEquals("parent-id", tree.getParentMessageId());
        assertEquals("root-id", tree.getRootMessageId());
        assertEquals("consumer.host", find(service, "PigeonService.client").getName());
        assertEquals("consumer-app", find(service, "PigeonService.app").getName());

        // A fresh RpcInvocation has no _catConsumerApp, so the app event falls back to the remote
        // host still set on RpcContext.
        Transaction withoutApp = traced("providerCatLogFilter", GreetingService.class, "provider");
        assertEquals("consumer.host", find(withoutApp, "PigeonService.app").getName());
        assertEquals("Service", traced("providerCatLogFilter", GreetingService.class, "consumer").getType());
    }

    @Test
    public void dubboCatFilterTakesTheTypeFromTheSide() {
        // The generic dubboCatFilter reads side from the URL: provider gives PigeonService and
        // consumer gives PigeonCall.
        assertEquals("PigeonService", traced("dubboCatFilter", GreetingService.class, "provider").getType());
        assertEquals("PigeonCall", traced("dubboCatFilter", GreetingService.class, "consumer").getType());

        // With no side parameter the type is UnknownSideRPC, and no child events are recorded.
        assertEquals("UnknownSideRPC", traced("dubboCatFilter", GreetingService.class, null).getType());
        assertTrue(lastTransaction().getChildren().isEmpty());
    }

    @Test
    public void failuresAreRecorded() {
        // Covers three failure paths: an exception carried inside the Result, one thrown by the
        // invoker, and a thrown RpcException that wraps a TimeoutException.
        IllegalStateException carried = new IllegalStateException("rejected");
        Result result = invoke("consumerCatLogFilter", GreetingService.class, "consumer", new RpcInvocation(),
                inv -> new RpcResult(carried));
        // The carried exception comes back in the result, while the transaction status becomes the
        // exception's class name and an event of type RuntimeException gets status ERROR.
        assertSame(carried, result.getException());
        assertEquals(IllegalStateException.class.getName(), lastTransaction().getStatus());
        assertEquals("ERROR", find(lastTransaction(), "RuntimeException").getStatus());

        RpcException down = new RpcException("down");
        // A thrown RpcException reaches the caller as the same instance and is recorded the same
        // way.
        assertSame(down, assertThrows(RpcException.class, () -> invoke("consumerCatLogFilter", GreetingService.class,
                "consumer", new RpcInvocation(), inv -> { throw down; })));
        assertEquals(RpcException.class.getName(), lastTransaction().getStatus());
        assertEquals("ERROR", find(lastTransaction(), "RuntimeException").getStatus());

        RpcException timeout = new RpcException(new TimeoutException(false, null, "slow"));
        assertSame(timeout, assertThrows(RpcException.class, () -> invoke("consumerCatLogFilter", GreetingService.class,
                "consumer", new RpcInvocation(), inv -> { throw timeout; })));
        // A timeout cause is recorded instead as a DUBBO_REMOTE_TIMEOUT_ERROR event named after
        // the method, and no RuntimeException event is added.
        assertEquals("GreetingService.greet", find(lastTransaction(), "DUBBO_REMOTE_TIMEOUT_ERROR").getName());
        assertNull(find(lastTransaction(), "RuntimeException"));
    }

    @Test
    public void serverAppNameComesFromTheJarOfTheInterface() {
        assertEquals("slf4j", serverApp(org.slf4j.Logger.class)); // slf4j-api-1.7.36.jar
        assertEquals("dubbo-2.6.12", serverApp(Filter.class)); // dubbo-2.6.12.jar
        assertEquals(DOMAIN, serverApp(GreetingService.class)); // the test-classes folder
    }

    /**
     * Runs a consumer call on the given interface and returns the name of its PigeonCall.app
     * event.
     */
    private String serverApp(Class<?> type) {
        return find(traced("consumerCatLogFilter", type, "consumer"), "PigeonCall.app").getName();
    }

    private static <T> Result invoke(String filterName, Class<T> type, String side, RpcInvocation invocation,
                                     Function<Invocation, Result> body) {
        // No assertion ever expects the URL's application=consumer-app as an app name; they expect
        // DOMAIN or the attached consumer app instead.
        URL url = URL.valueOf("dubbo://127.0.0.1:20880/" + type.getName() + "?application=consumer-app"
                + (side == null ? "" : "&side=" + side));
        // The filters name the transaction Interface.method, so greet gives GreetingService.greet.
        invocation.setMethodName("greet");
        Invoker<T> invoker = new Invoker<T>() {
            public Class<T> getInterface() { return type; }
            public Result invoke(Invocation inv) { return body.apply(inv); }
            public URL getUrl() { return url; }
            public boolean isAvailable() { return true; }
            public void destroy() { }
        };
        // Resolves the filter by its SPI name through Dubbo's ExtensionLoader, the same lookup
        // used for filters named in service configuration.
        return ExtensionLoader.getExtensionLoader(Filter.class).getExtension(filterName).invoke(invoker, invocation);
    }

    /**
     * Runs a call that returns an empty result, then returns the transaction that call produced.
     */
    private Transaction traced(String filterName, Class<?> type, String side) {
        invoke(filterName, type, side, new RpcInvocation(), inv -> new RpcResult());
        return lastTransaction();
    }

    private Transaction lastTransaction() {
        // The last child is the newest filter transaction because each filter call appends one;
        // with no children, get(-1) throws.
        List<Message> children = outer.getChildren();
        return (Transaction) children.get(children.size() - 1);
    }

    private static Message find(Transaction transaction, String type) {
        // Returns the first direct child of the given type, or null when there is none, so tests
        // can assert that an event is absent.
        return transaction.getChildren().stream().filter(m -> type.equals(m.getType())).findFirst().orElse(null);
    }
}
