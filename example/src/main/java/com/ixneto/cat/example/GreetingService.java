/*
 * Declares the one call that the example exports and calls over Dubbo.
 */
package com.ixneto.cat.example;

public interface GreetingService {

    String greet(String name);
}
