package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

class ReflectiveMethodInvokerTest {

    public static class Target {
        private String mName = "initial";

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            mName = name;
        }

        public void setName(int name) {
            mName = "#" + name;
        }

        public int lengthOf(String text) {
            return text.length();
        }

        public void fail() {
            throw new IllegalStateException("failed");
        }
    }

    private final ReflectiveMethodInvoker mInvoker = new ReflectiveMethodInvokerImpl();
    private final Target mTarget = new Target();

    @Test
    void findsAMethodByFormattedNameAndInvokesIt() throws Exception {
        Method getter = mInvoker.findMethod(mTarget, "get%s", "name").get();
        assertEquals("initial", mInvoker.invoke(mTarget, getter));

        Method setter = mInvoker.findMethod(mTarget, new Class<?>[] {String.class}, "set%s", "name").get();
        mInvoker.invoke(mTarget, setter, "changed");
        assertEquals("changed", mTarget.getName());
    }

    @Test
    void findsByCountReturnTypeAndSingleNameOrReportsWhatIsMissing() throws Exception {
        assertEquals(1, mInvoker.findMethod(mTarget, 1, "set%s", "name").get().getParameterCount());
        assertFalse(mInvoker.findMethod(mTarget, 2, "set%s", "name").isPresent());
        assertFalse(mInvoker.findMethod(mTarget, "set%s", "name").isPresent());
        assertFalse(mInvoker.findMethod(mTarget, new Class<?>[] {long.class}, "set%s", "name").isPresent());

        assertEquals("lengthOf", mInvoker.findMethodWithReturnType(mTarget, int.class, String.class).get().getName());
        assertFalse(mInvoker.findMethodWithReturnType(mTarget, long.class, String.class).isPresent());

        assertEquals("lengthOf", mInvoker.findSingleMethodByName(mTarget, "length%s", "of").get().getName());
        assertFalse(mInvoker.findSingleMethodByName(mTarget, "missing").isPresent());
        assertThrows(MultipleMethodsFoundException.class, () -> mInvoker.findSingleMethodByName(mTarget, "set%s", "name"));

        Method fail = mInvoker.findMethod(mTarget, "fail").get();
        InvocationTargetException thrown =
                assertThrows(InvocationTargetException.class, () -> mInvoker.invoke(mTarget, fail));
        assertSame(IllegalStateException.class, thrown.getCause().getClass());
    }
}
