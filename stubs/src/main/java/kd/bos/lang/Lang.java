// Stand-in for the platform enum of this name: the languages, and the one of the current request.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return valueOf(RequestContext.get().getLang());
    }
}
