/*
 * Wraps a Dubbo invocation in a Cat transaction named after the interface's simple name and the
 * method, with a type chosen by the calling filter. On the consumer side it creates a Cat context
 * and copies its message ids into the RpcContext attachments, together with this application's
 * name. On the provider side it rebuilds a context from the incoming invocation attachments and
 * logs it as the server end of a remote call. Both sides then log events naming the peer's IP and
 * application, run the call, and record success or failure on the transaction, which the finally
 * block completes.
 */
package com.ixneto.cat.dubbo.filter;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.TimeoutException;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.dianping.cat.Cat;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.Transaction;
import com.dianping.cat.message.spi.MessageManager;

import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

class CatLogFilterUtils {

    private static final Logger log = LoggerFactory.getLogger(CatLogFilterUtils.class);

    /**
     * Attachment key under which the consumer sends its application name and from which the
     * provider reads it back.
     */
    static final String CONSUMER_APP = "_catConsumerApp";

    /**
     * Result attachment key that setServerAppName2Result writes the provider's application name
     * under.
     */
    static final String SERVER_APP = "_catServerApp";

    /**
     * The side comes from the invoker URL's side parameter. When it is neither consumer nor
     * provider, no context is built and no cross events are logged, but the call still runs inside
     * the transaction. Example: interface OrderService with method create gives the transaction
     * name OrderService.create.
     */
    static Result invoke(@NonNull Invoker<?> invoker,
                         @NonNull Invocation invocation,
                         @NonNull String transactionTypeName) throws RpcException {

        final String SPLIT = ".";

        String sideName = getSideName(invoker);

        String transactionName = invoker.getInterface().getSimpleName() +
                SPLIT + invocation.getMethodName();

        Transaction transaction = Cat.newTransaction(transactionTypeName, transactionName);

        try {

            Cat.Context cc;

            // The context must be set up before invoker.invoke, so the three ids are already
            // attachments when the call goes out.
            if (judgeIsConsumer(invoker)) {

                cc = createLocalClientCatContext();

                setCatAttachment2RpcContext(cc);

            } else if (judgeIsProvider(invoker)) {

                // The provider takes the ids from the incoming attachments and registers the
                // context as the server side of that remote call.
                cc = createRemoteClientCatContext(invocation.getAttachments());

                Cat.logRemoteCallServer(cc);

            }

            // The consumer attaches its own app name, then logs the provider host and an app name
            // derived from the interface's jar. The provider logs the caller's remote host and the
            // app name the consumer attached.
            if (judgeIsConsumer(invoker)) {

                setConsumerAppName2RpcContext(invoker);

                logConsumerCross(getServerIpInConsumerSide(invoker),
                        getServerAppNameInConsumerSide(invoker));

            } else if (judgeIsProvider(invoker)) {

                logProviderCross(getConsumerIpInServerSide(), getConsumerAppNameInServerSide(invocation));

            }

            Result res = invoker.invoke(invocation);

            // A Result can carry an exception without throwing it. Here the exception is logged
            // and set as the transaction status, and the Result is still returned unchanged.
            if (res.hasException()) {
                Throwable e = res.getException();

                logWhenFail(transactionName,
                        String.format("Cat point [%s:%s:%s] has Exception", sideName, transactionTypeName, transactionName), e);

                transaction.setStatus(e);

            } else {
                transaction.setStatus(Message.SUCCESS);
            }

            return res;
        } catch (Throwable e) {

            // Anything thrown by the setup or by the call is logged, recorded on the transaction
            // and rethrown, so the finally block completes the transaction on every path.
            logWhenFail(transactionName,
                    String.format("Cat point [%s:%s:%s] catch Throwable", sideName, transactionTypeName, transactionName), e);

            transaction.setStatus(e);
            throw e;

        } finally {
            transaction.complete();
        }

    }

    /**
     * An RpcException counts as a timeout only when its cause's class is exactly TimeoutException,
     * not a subclass. A timeout becomes a DUBBO_REMOTE_TIMEOUT_ERROR event plus a local warning
     * instead of a Cat error. A null throwable still logs a Cat error carrying only the message.
     */
    static void logWhenFail(@NonNull String transactionName,
                            @NonNull String msgHead,
                            Throwable e) {

        if (Objects.isNull(e)) {

            Cat.logError(msgHead, null);

        } else if (e instanceof RpcException) {

            Throwable originException = e.getCause();

            if (originException != null && originException.getClass() == TimeoutException.class) {

                Cat.logEvent("DUBBO_REMOTE_TIMEOUT_ERROR", transactionName);
                log.warn(msgHead, e);

            } else {

                Cat.logError(msgHead, e);

            }

        } else {

            Cat.logError(msgHead, e);

        }

    }

    static String getSideName(@NonNull Invoker<?> invoker) {

        if (judgeIsConsumer(invoker)) {

            return "consumer";

        } else if (judgeIsProvider(invoker)) {

            return "provider";

        } else {

            return "unknown side";

        }

    }

    /**
     * Returns false when the invoker has no URL or the URL has no side parameter. judgeIsProvider
     * follows the same rule, so an invoker can be neither side.
     */
    static boolean judgeIsConsumer(@NonNull Invoker<?> invoker) {

        return Optional.ofNullable(invoker.getUrl())
                .map(url -> url.getParameter(Constants.SIDE_KEY))
                .map(sideValue -> Constants.CONSUMER_SIDE.equals(sideValue))
                .orElse(false);

    }

    static boolean judgeIsProvider(@NonNull Invoker<?> invoker) {

        return Optional.ofNullable(invoker.getUrl())
                .map(url -> url.getParameter(Constants.SIDE_KEY))
                .map(sideValue -> Constants.PROVIDER_SIDE.equals(sideValue))
                .orElse(false);

    }

    static void logConsumerCross(String serverIp, String server) {

        Cat.logEvent("PigeonCall.server", serverIp);
        Cat.logEvent("PigeonCall.app", server);

    }

    static void logProviderCross(String clientIp, String client) {

        Cat.logEvent("PigeonService.client", clientIp);
        Cat.logEvent("PigeonService.app", client);

    }

    /**
     * Copies the three message ids from the client context into the current RpcContext
     * attachments, so they travel with the outgoing call.
     */
    static void setCatAttachment2RpcContext(Cat.Context context) {

        RpcContext.getContext().setAttachment("_catRootMessageId", context.getProperty("_catRootMessageId"));
        RpcContext.getContext().setAttachment("_catChildMessageId", context.getProperty("_catChildMessageId"));
        RpcContext.getContext().setAttachment("_catParentMessageId", context.getProperty("_catParentMessageId"));

    }

    static void setConsumerAppName2RpcContext(@NonNull Invoker<?> invoker) {

        RpcContext.getContext().setAttachment(CONSUMER_APP, getConsumerAppNameInConsumerSide(invoker));
    }

    /**
     * Does nothing for a null result or for a result whose attachments are null. Otherwise it puts
     * the provider's own app name under SERVER_APP.
     */
    static void setServerAppName2Result(@NonNull Invoker<?> invoker, Result result) {

        Optional.ofNullable(result)
                .map(Result::getAttachments)
                .ifPresent(attachments -> {

                    attachments.put(SERVER_APP, getServerAppNameInServerSide(invoker));

                });
    }

    /**
     * Registers the new context with Cat as the client end of a remote call before returning it.
     * invoke reads its id properties only after that.
     */
    static Cat.Context createLocalClientCatContext() {

        Cat.Context newOne = new DubboCatContext();
        Cat.logRemoteCallClient(newOne);
        return newOne;

    }

    /**
     * Null or empty attachments yield an empty context. Otherwise only the root, parent and child
     * id entries are copied, and all other attachments are ignored.
     */
    static DubboCatContext createRemoteClientCatContext(Map<String, String> attachments) {

        DubboCatContext context = new DubboCatContext();

        if (CollectionUtils.isEmpty(attachments)) return context;

        for (Map.Entry<String, String> entry : attachments.entrySet()) {
            if (Cat.Context.CHILD.equals(entry.getKey())
                    || Cat.Context.ROOT.equals(entry.getKey())
                    || Cat.Context.PARENT.equals(entry.getKey())) {

                context.addProperty(entry.getKey(), entry.getValue());

            }
        }

        return context;
    }

    // 服务提供方的 remote host 既可以理解为消费方的ip地址, 也可以理解为当前以提供方角色调用其他子服务时其他子服务的ip地址
    static String getConsumerIpInServerSide() {

        // Falls back to UNKNOWN when there is no RpcContext or no remote host.
        return Optional.ofNullable(RpcContext.getContext())
                .map(RpcContext::getRemoteHost)
                .orElse("UNKNOWN");
    }

    // 消费方的 remote host 是服务提供方的ip地址
    static String getServerIpInConsumerSide(@NonNull Invoker<?> invoker) {

        // Returns the host of the invoker URL, or UNKNOWN when the URL is null.
        return Optional.ofNullable(invoker.getUrl())
                .map(URL::getHost)
                .orElse("UNKNOWN");
    }

    // 消费方的 application 也可以理解为当前程序的应用名
    static String getConsumerAppNameInConsumerSide(@NonNull Invoker<?> invoker) {

        // The Cat manager's domain wins over the Dubbo application parameter whenever the manager
        // and its domain are non-null. The parameter, or else UNKNOWN, is only a fallback.
        String dubboAppName = Optional.ofNullable(invoker.getUrl())
                .map(url -> url.getParameter(Constants.APPLICATION_KEY))
                .orElse("UNKNOWN");

        return Optional.ofNullable(Cat.getManager())
                .map(MessageManager::getDomain)
                .orElse(dubboAppName);

    }

    // 服务提供方获取消费方应用名称
    static String getConsumerAppNameInServerSide(@NonNull Invocation invocation) {

        // If the consumer attached no app name, the caller's remote host is used instead, so the
        // logged app may be an IP.
        return Optional.ofNullable(invocation)
                .map(current -> current.getAttachment(CONSUMER_APP))
                .orElseGet(CatLogFilterUtils::getConsumerIpInServerSide);
    }

    // 消费方获取服务方应用名称
    static String getServerAppNameInConsumerSide(@NonNull Invoker<?> invoker) {

        // Derives the provider app from the file path of the code source holding the interface.
        // For /libs/order-api-1.0.jar, ".jar" is found, start lands just after the last slash and
        // end lands at "-api", giving "order". For /libs/order-1.0.jar there is no "-api", so end
        // falls back to ".jar", giving "order-1.0".
        String jarSubStr = "-api";
        String spareJarSubStr = ".jar";
        String slashSubStr = "/";

        return Optional.ofNullable(invoker.getInterface())
                .map(Class::getProtectionDomain)
                .map(ProtectionDomain::getCodeSource)
                .map(CodeSource::getLocation)
                .map(java.net.URL::getPath)
                .map(path -> {

                    Integer spareEndIndex = Optional.ofNullable(path.lastIndexOf(spareJarSubStr))
                            .filter(index -> index >= 0)
                            .orElse(null);

                    if (Objects.isNull(spareEndIndex)) {

                        // 路径中不含 .jar 时使用当前应用名
                        return getConsumerAppNameInConsumerSide(invoker);

                    } else {

                        Integer startIndex = Optional.ofNullable(path.lastIndexOf(slashSubStr))
                                .filter(index -> index >= 0)
                                .map(index -> index + 1)
                                .orElse(0);

                        Integer endIndex = Optional.ofNullable(path.lastIndexOf(jarSubStr))
                                .filter(index -> index >= 0)
                                .orElse(spareEndIndex);

                        // If "-api" comes before the last slash, as in /x-api/lib/a.jar, start is
                        // past end and the lambda yields null. The Optional is then empty, so the
                        // provider IP from the URL is used.
                        return (startIndex < endIndex) ? path.substring(startIndex, endIndex) : null;

                    }

                }).orElse(getServerIpInConsumerSide(invoker)); // 拿不到jar包名称

    }

    // 当前即是服务提供方,又是消费方时获取服务方应用名称
    static String getServerAppNameInServerSide(@NonNull Invoker<?> invoker) {

        // A provider that also calls other services reports the same name it uses as a consumer.
        return getConsumerAppNameInConsumerSide(invoker);
    }

}
