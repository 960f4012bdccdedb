// Stand-in for the host platform: the parameters of a business-finance (EC) transaction call.
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
