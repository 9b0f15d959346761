/*
 * Static helpers that map or filter collections and iterators into new collections. Every
 * Transformer overload funnels into the iterator-to-collection transform, which drops any null
 * result, so a Transformer can map and filter at once. Overloads returning a new collection give
 * null for a null input, while those filling a caller's collection expect non-null arguments.
 */
package arc.mf.client.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Transform {

    public static <I, O> List<O> transform(Collection<I> input, Transformer<I, O> transformer) {

        if (input == null) {
            return null;
        }
        List<O> output = new ArrayList<O>(input.size());
        transform(input, transformer, output);
        return output;
    }

    /**
     * Unlike the Transformer overloads, this keeps null results from transformTo, so the output
     * always has one entry per input.
     */
    public static <T> List<T> transform(Collection<? extends CanTransformTo<T>> input, final Class<T> cl) {

        if (input == null) {
            return null;
        }
        List<T> output = new ArrayList<T>(input.size());
        for (CanTransformTo<T> ct : input) {
            output.add(ct.transformTo(cl));
        }
        return output;
    }

    public static <I, O> List<O> transform(Iterator<I> input, Transformer<I, O> transformer) {

        if (input == null) {
            return null;
        }
        List<O> output = new ArrayList<O>();
        transform(input, transformer, output);
        return output;
    }

    public static <I, O> Set<O> transform(Set<I> input, Transformer<I, O> transformer) {

        if (input == null) {
            return null;
        }
        // Results go into a HashSet, so inputs mapping to equal outputs leave a single entry.
        Set<O> output = new HashSet<O>(input.size());
        transform(input, transformer, output);
        return output;
    }

    public static <I, O> void transform(Collection<I> input,
            Transformer<I, O> transformer, Collection<O> output) {

        transform(input.iterator(), transformer, output);
    }

    public static <I, O> void transform(Iterator<I> iterator,
            Transformer<I, O> transformer, Collection<O> output) {

        while (iterator.hasNext()) {
            O o = transformer.transform(iterator.next());
            if (o != null) {
                output.add(o);
            }
        }
    }

    public static <I> List<I> filter(Collection<I> input, Predicate<I> predicate) {

        if (input == null) {
            return null;
        }
        // Starts with room for half the input, e.g. 5 for 10 elements; the list grows if more
        // pass.
        List<I> output = new ArrayList<I>((input.size() / 2));
        Iterator<I> iterator = input.iterator();
        while (iterator.hasNext()) {
            I value = iterator.next();
            if (predicate.eval(value)) {
                output.add(value);
            }
        }
        return output;
    }

    public static <I> List<I> filter(Iterator<I> input, Predicate<I> predicate) {

        if (input == null) {
            return null;
        }
        List<I> output = new ArrayList<I>();
        while (input.hasNext()) {
            I value = input.next();
            if (predicate.eval(value)) {
                output.add(value);
            }
        }
        return output;
    }

    /**
     * Keeps objects whose class is cl or has cl as a superclass; the rest map to null, which
     * transform discards.
     */
    public static <T> List<T> filter(List<Object> objects, final Class<T> cl) {

        return transform(objects, new Transformer<Object, T>() {

            @Override
            protected T doTransform(Object o) throws Throwable {

                if (isAssignableTo(cl, o.getClass())) {
                    return (T) o;
                }
                return null;
            }
        });
    }

    /**
     * Walks up the superclass chain from candidate until it meets type or runs out; implemented
     * interfaces are never compared.
     */
    private static boolean isAssignableTo(Class type, Class candidate) {

        if (type.equals(candidate)) {
            return true;
        }
        Class sc = candidate.getSuperclass();
        if (sc == null) {
            return false;
        }
        return isAssignableTo(type, sc);
    }
}
