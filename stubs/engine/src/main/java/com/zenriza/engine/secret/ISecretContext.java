// Stand-in for the runtime engine: the context in which a secret statement may see plain values.
package com.zenriza.engine.secret;

public interface ISecretContext {

    String decryptString(String value);
}
