// Stand-in for the runtime engine: how the engine drives a bind reader (typed values read row by row).
package com.zenriza.runtime.api;

public interface IBindReader {

    void setParameter(String name, Object value) throws Exception;

    void prepare() throws Exception;

    int[] getDataType() throws Exception;

    int getDataType(int index) throws Exception;

    boolean readNext() throws Exception;

    Object getValue(int index) throws Exception;

    void close() throws Exception;
}
