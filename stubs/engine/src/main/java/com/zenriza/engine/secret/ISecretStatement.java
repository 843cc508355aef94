// Stand-in for the runtime engine: code run by the engine inside a secret context.
package com.zenriza.engine.secret;

public interface ISecretStatement<T> {

    T execute(ISecretContext context) throws Throwable;
}
