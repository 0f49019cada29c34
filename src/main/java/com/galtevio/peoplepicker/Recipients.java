package com.galtevio.peoplepicker;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class Recipients {
    private final ArrayList<String> numbers;
    public Recipients(ArrayList<String> numbers) {
        this.numbers = numbers;
    }

    public LinkedHashSet<String> getNumbers() {
        // Returns a copy with duplicates removed in first-seen order, so it may be smaller than
        // size().
        return new LinkedHashSet<String>(numbers); // Clone
    }

    /**
     * Use the most recently selected (last) number
     * @return The contact to return to.
     */
    public String getReturnToNumber() {
        // Null when there are no numbers.
        return isEmpty() ? null : numbers.get(size() - 1);
    }

    public boolean isEmpty() {
        return numbers.isEmpty();
    }

    public int size() {
        return numbers.size();
    }
}
