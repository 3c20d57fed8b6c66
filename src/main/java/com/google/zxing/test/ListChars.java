/*
 * Builds every ordered arrangement of charNum distinct characters from chars by backtracking,
 * filling one slot at a time and adding each full arrangement to a static list.
 */
package com.google.zxing.test;

import java.util.ArrayList;
import java.util.List;

public class ListChars {
    /**
     * Shared and never cleared, so every permutations call appends to, and returns, the same list.
     */
    static List<String> result = new ArrayList<String>();

    public static List<String> permutations(char[] chars, int charNum) {
        if (charNum <= 0 || chars == null)
            return result;
        // '#' marks an empty slot; since used characters are found with contains, a '#' in chars
        // would count as already placed.
        List<Character> now = new ArrayList<Character>();

        for (int i = 0; i < charNum; i++) {
            now.add('#');
        }

        listAll(now, chars, charNum);

        return result;
    }

    public static void listAll(List<Character> now, char[] chars, int remain) {

        if (remain == 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < now.size(); i++) {
                sb.append(now.get(i));
            }

            result.add(sb.toString());
        } else {
            for (char i : chars) {

                // Skipping characters already placed keeps each arrangement free of repeats, even
                // when chars itself holds duplicates.
                if (now.contains(i)) {
                    continue;
                }
                // Slot now.size() - remain is filled next: with charNum 4, remain 4 fills slot 0
                // and remain 1 fills slot 3.
                now.set(now.size() - remain, i);
                listAll(now, chars, remain - 1);

                // 重置原位置，遍历其它字符
                now.set(now.size() - remain, '#');
            }
        }
    }

    public static void main(String[] args) {
        char[] chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-"
                .toCharArray();

        long start = System.currentTimeMillis();

        // With these 64 characters and length 4 the first call yields 64 × 63 × 62 × 61 = 15249024
        // strings.
        List<String> result = permutations(chars, 4);

        System.out.println(result.size());

        System.out.println("计算排列耗时:" + (System.currentTimeMillis() - start));
    }

}
