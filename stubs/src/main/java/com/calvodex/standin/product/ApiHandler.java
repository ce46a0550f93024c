// Stand-in integrated product: the answer to one API id (see ProductServer for the convention).
package com.calvodex.standin.product;

import java.util.Map;

public interface ApiHandler {

    /** The answer's body: JSON text, or the plain text the caller reads. */
    String answer(ProductState state, Map<String, String> params) throws Exception;
}
