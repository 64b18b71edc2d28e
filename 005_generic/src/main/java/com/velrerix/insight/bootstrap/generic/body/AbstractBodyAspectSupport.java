/*
 * Captures HTTP body data into a per-body buffer. initWrappers attaches a BodyHolder to a body
 * object and gives the holder a BufferBodyWrapper sized by the subclass's manager limit. The
 * storeInWrapper overloads later look that wrapper up and pass each read or written chunk to it.
 * Every store call does nothing when the body, its holder or the holder's wrapper is absent, so
 * initWrappers must run first for anything to be recorded.
 */
package com.velrerix.insight.bootstrap.generic.body;

public abstract class AbstractBodyAspectSupport {

    /**
     * Supplies the limit given to each new wrapper; request and response subclasses each return
     * their own manager.
     */
    protected abstract AbstractHttpBodyCollectManager getManager();

    protected final void initWrappers(BodyHolder holder, Object body) {
        // A holder that already has a wrapper keeps it, so repeated calls neither reset nor
        // replace data already buffered.
        if (holder != null && holder.getInsightBodyWrapper() != null) {
            return;
        }

        // Bodies that do not implement HasBodyHolder get no holder and no wrapper, so later store
        // calls for them find nothing.
        if (body instanceof HasBodyHolder) {
            HasBodyHolder hasHolder = (HasBodyHolder) body;
            hasHolder.setInsightBodyHolder(holder);

            holder.setInsightBodyWrapper(new BufferBodyWrapper(getManager().getLimit()));
        }
    }

    protected final void storeInWrapper(HasBodyHolder body, int read) {
        BodyWrapper wrapper = getWrapper(body);
        if (wrapper != null) {
            wrapper.write(read);
        }
    }

    protected final  void storeCharInWrapper(HasBodyHolder body, int read) {
        BodyWrapper wrapper = getWrapper(body);
        if (wrapper != null) {
            wrapper.writeChar(read);
        }
    }

    protected final void storeInWrapper(HasBodyHolder body, byte[] b, int read) {
        BodyWrapper wrapper = getWrapper(body);
        if (wrapper != null) {
            wrapper.write(b, read);
        }
    }

    protected final void storeInWrapper(HasBodyHolder body, char[] cb, int read) {
        BodyWrapper wrapper = getWrapper(body);
        if (wrapper != null) {
            wrapper.write(cb, read);
        }
    }

    protected final void storeInWrapper(HasBodyHolder body, String value) {
        BodyWrapper wrapper = getWrapper(body);
        if (wrapper != null) {
            wrapper.write(value);
        }
    }

    protected final void storeInWrapper(HasBodyHolder body, byte[] b, int off, int len) {
        BodyWrapper wrapper = getWrapper(body);
        if (wrapper != null) {
            wrapper.write(b, off, len);
        }
    }

    protected final void storeInWrapper(HasBodyHolder body, char[] cb, int off, int len) {
        BodyWrapper wrapper = getWrapper(body);
        if (wrapper != null) {
            wrapper.write(cb, off, len);
        }
    }

    protected final void storeInWrapper(HasBodyHolder body, String value, int off, int len) {
        BodyWrapper wrapper = getWrapper(body);
        if (wrapper != null) {
            wrapper.write(value, off, len);
        }
    }

    /**
     * Walks from body to holder to wrapper and returns null at the first missing link.
     */
    protected final BodyWrapper getWrapper(HasBodyHolder body) {
        if (body == null) {
            return null;
        }

        BodyHolder holder = body.getInsightBodyHolder();
        if (holder == null) {
            return null;
        }

        return holder.getInsightBodyWrapper();
    }
}
