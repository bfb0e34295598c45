/*
 * Dubbo filter that times each call as a Cat transaction, typed PigeonService when the invoker URL
 * marks the provider side and Service otherwise, and hands all the work to
 * CatLogFilterUtils.invoke.
 */
package com.ixneto.cat.dubbo.filter;

import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;

public class ProviderCatLogFilter implements Filter {

    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {

        String typeName = CatLogFilterUtils.judgeIsProvider(invoker) ? "PigeonService" : "Service";

        return CatLogFilterUtils.invoke(invoker, invocation, typeName);

    }
}
