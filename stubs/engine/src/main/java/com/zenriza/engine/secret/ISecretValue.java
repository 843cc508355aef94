// Stand-in for the runtime engine: a parameter value that is only read inside a secret context.
package com.zenriza.engine.secret;

public interface ISecretValue {

    String decryptString(ISecretContext context) throws Exception;
}
