/*
 * Wraps a copy of an array or collection as a list that can be handed out or joined into one
 * string.
 */
package datamaster.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class StreamDM<T> {

    private final List<T> items;

    private StreamDM(Collection<T> items){
        // Because of the copy, later changes to the source do not show here, but toList returns
        // this internal list itself, so changes made through it do.
        this.items= new ArrayList<>(items);
    }

    public static <T> StreamDM<T> streamDM(T[] array){
        return new StreamDM<>(Arrays.asList(array));
    }

    public static <T> StreamDM<T> streamDM(Collection<T> collection){
        return new StreamDM<>(collection);
    }

    public List<T> toList(){
        return items;
    }

    public String join(String delimiter){
        // String.valueOf turns null items into "null"; [1, null] joined with "," gives "1,null".
        return items.stream().map(String::valueOf).collect(Collectors.joining(delimiter));
    }
}
