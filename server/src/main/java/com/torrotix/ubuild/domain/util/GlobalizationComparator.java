/*
 * Orders objects by the value that a named public no-argument method returns, comparing those
 * values with an ICU collator for one locale. The public constructor takes the locale from the
 * current user, or ServerConstants.DEFAULT_LOCALE when there is no user. The package-private
 * constructor takes the locale directly. The collator is not serialized, so getCollator rebuilds
 * it from the stored locale on first use after deserialization. compare sorts nulls first, both
 * for the objects and for their method results, and turns reflection failures into
 * IllegalArgumentException.
 */
package com.torrotix.ubuild.domain.util;

import com.ibm.icu.text.Collator;
import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.main.server.ServerConstants;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.Locale;

public class GlobalizationComparator
implements Comparator<Object>, Serializable {
    private static final long serialVersionUID = 1L;
    private final String methodName;
    private final Locale locale;
    /**
     * Transient, so it is null after deserialization; the locale field is kept so getCollator can
     * rebuild an equal collator.
     */
    private transient Collator collator;

    GlobalizationComparator(final String methodName, final Locale locale) {
        this.methodName = methodName;
        this.locale = locale;
        this.collator = createCollator(locale);
    }

    public GlobalizationComparator(final String methodName) {
        this.methodName = methodName;
        final UBuildUser currentUser = new SecurityHelper().getCurrentUser();
        Locale collatorLocale;
        if (currentUser != null) {
            collatorLocale = currentUser.getLocale();
        }
        else {
            collatorLocale = ServerConstants.DEFAULT_LOCALE;
        }
        this.locale = collatorLocale;
        this.collator = createCollator(collatorLocale);
    }

    private static Collator createCollator(final Locale collatorLocale) {
        final Collator created = Collator.getInstance(collatorLocale);
        // Secondary strength tells accents apart but ignores case, so under an English locale
        // "apple" and "Apple" compare as 0 while "resume" and "résumé" do not.
        created.setStrength(Collator.SECONDARY);
        // Freezing makes the collator immutable, so concurrent compare calls can share one
        // instance.
        return created.freeze();
    }

    private Collator getCollator() {
        Collator current = this.collator;
        // Two threads racing here would each build an equivalent collator, so the lazy rebuild
        // needs no locking.
        if (current == null) {
            current = createCollator(this.locale);
            this.collator = current;
        }
        return current;
    }

    @Override
    public int compare(final Object o1, final Object o2) {
        int result;

        // Null sorts before non-null: compare(null, x) is -1, compare(x, null) is 1 and
        // compare(null, null) is 0.
        if (o1 == null) {
            if (o2 == null) {
                result = 0;
            }
            else {
                result = -1;
            }
        }
        else if (o2 == null) {
            result = 1;
        }
        else {
            Method o1Method;
            try {
                // getMethod finds only public methods, including inherited ones. It looks on each
                // object's own class, so the two objects may be of different types as long as both
                // declare the method.
                o1Method = o1.getClass().getMethod(this.methodName);
            }
            catch (final NoSuchMethodException e) {
                throw new IllegalArgumentException("Method '"
                        + this.methodName + "' not found on object '"
                        + o1.getClass() + "'");
            }

            Method o2Method;
            try {
                o2Method = o2.getClass().getMethod(this.methodName);
            }
            catch (final NoSuchMethodException e) {
                throw new IllegalArgumentException("Method '"
                        + this.methodName + "' not found on object '"
                        + o2.getClass() + "'");
            }

            Object o1Result;
            try {
                o1Result = o1Method.invoke(o1);
            }
            catch (final IllegalAccessException e) {
                throw new IllegalArgumentException("Could not access '"
                        + this.methodName + "' object '" + o1.getClass() + "'");
            }
            catch (final InvocationTargetException e) {
                throw new IllegalArgumentException("Could not invoke '"
                        + this.methodName + "' object '" + o1.getClass() + "'");
            }

            Object o2Result;
            try {
                o2Result = o2Method.invoke(o2);
            }
            catch (final IllegalAccessException e) {
                throw new IllegalArgumentException("Could not access '"
                        + this.methodName + "' object '" + o2.getClass() + "'");
            }
            catch (final InvocationTargetException e) {
                throw new IllegalArgumentException("Could not invoke '"
                        + this.methodName + "' object '" + o2.getClass() + "'");
            }

            // A null method result sorts first, just as a null object does.
            if (o1Result == null) {
                if (o2Result == null) {
                    result = 0;
                }
                else {
                    result = -1;
                }
            }
            else if (o2Result == null) {
                result = 1;
            }
            else {
                // The collator compares the two results as text, so the named method is expected
                // to return a string.
                result = getCollator().compare(o1Result, o2Result);
            }
        }

        return result;
    }
}
