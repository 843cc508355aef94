// Stand-in for the runtime engine: how the engine drives a bind writer (typed values written row by row).
package com.zenriza.runtime.api;

public interface IBindWriter {

    void setParameter(String name, Object value) throws Exception;

    void prepare() throws Exception;

    int[] getDataType() throws Exception;

    int getDataType(int index) throws Exception;

    boolean writeNext() throws Exception;

    void setValue(int index, Object value) throws Exception;

    void close() throws Exception;
}
