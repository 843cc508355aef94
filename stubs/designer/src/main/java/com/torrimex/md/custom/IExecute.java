// Stand-in for the designer's plug-in interface (host program API, not rebuilt here).
package com.torrimex.md.custom;

import java.util.Map;

import com.torrimex.md.custom.exception.ExecuteException;

/** A designer plug-in run on a metadata node with a configuration and parameters. */
public interface IExecute {
	Object run(Object object, String configuration, Map<String, String> params) throws ExecuteException;
}
