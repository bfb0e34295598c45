/*
 * Dubbo filter usable on either side, which types the Cat transaction from the invoker URL's side
 * and then delegates to CatLogFilterUtils.invoke.
 */
package com.ixneto.cat.dubbo.filter;

import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;

public class DubboCatFilter implements Filter {

    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {

        String typeName;

        // Provider is tested first. A URL with no side parameter, or a null URL, falls through to
        // UnknownSideRPC.
        if (CatLogFilterUtils.judgeIsProvider(invoker)) {
            typeName = "PigeonService";
        } else if (CatLogFilterUtils.judgeIsConsumer(invoker)) {
            typeName = "PigeonCall";
        } else {
            typeName = "UnknownSideRPC";
        }

        return CatLogFilterUtils.invoke(invoker, invocation, typeName);

    }
}
