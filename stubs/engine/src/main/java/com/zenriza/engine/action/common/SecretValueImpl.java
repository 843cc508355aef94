// Stand-in for the runtime engine: a secret value resolved through the decrypt function it is given
// (the encrypt function is accepted as the callers pass it; nothing here encrypts).
package com.zenriza.engine.action.common;

import com.zenriza.engine.secret.ISecretContext;
import com.zenriza.engine.secret.ISecretValue;

import java.util.function.Function;

public class SecretValueImpl implements ISecretValue {

    private final String value;
    private final Function<Object, String> decrypt;

    public SecretValueImpl(String value, Function<Object, String> decrypt, Function<Object, String> encrypt) {
        this.value = value;
        this.decrypt = decrypt;
    }

    /** The plain value: the given value passed through the decrypt function (null stays null). */
    public String resolveStringSecretValue() throws Exception {
        return value == null ? null : decrypt.apply(value);
    }

    @Override
    public String decryptString(ISecretContext context) throws Exception {
        return value == null ? null : context.decryptString(value);
    }
}
