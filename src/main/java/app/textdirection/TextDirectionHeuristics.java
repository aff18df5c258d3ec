/*
 * Implements Android's TextDirectionHeuristic with fixed, locale-based and text-scanning variants.
 * Each heuristic checks the range, then either returns its default direction or asks a
 * DirectionAlgorithm to rate the characters as right-to-left (0), left-to-right (1) or undecided
 * (2). Undecided falls back to the default. Characters are rated via Character.getDirectionality
 * through classifyStrong or classifyAnyStrong.
 */
package app.textdirection;

import android.text.TextDirectionHeuristic;

import androidx.core.text.TextUtilsCompat;

import java.nio.CharBuffer;
import java.util.Locale;

public abstract class TextDirectionHeuristics
{
  public static final TextDirectionHeuristic LTR;
  public static final TextDirectionHeuristic RTL;
  public static final TextDirectionHeuristic ANYRTL_LTR;
  public static final TextDirectionHeuristic LOCALE;
  public static final TextDirectionHeuristic FIRSTSTRONG_LTR;
  public static final TextDirectionHeuristic FIRSTSTRONG_RTL;

  static {
      // LTR and RTL have no algorithm and always give their default. The FIRSTSTRONG pair go by
      // the first strong character; ANYRTL_LTR reports right-to-left if any right-to-left
      // character appears.
      LTR = new BooleanHeuristic(null, false);
      RTL = new BooleanHeuristic(null, true);
      FIRSTSTRONG_LTR = new BooleanHeuristic(AnyStrongAlgorithm.INSTANCE, false);
      FIRSTSTRONG_RTL = new BooleanHeuristic(AnyStrongAlgorithm.INSTANCE, true);
      ANYRTL_LTR = new BooleanHeuristic(FirstStrongAlgorithm.RTL_INSTANCE, false);
      LOCALE = LocaleHeuristic.INSTANCE;
  }

  // Results: 0 = right-to-left, 1 = left-to-right, 2 = not a strong direction.
  static int classifyStrong(int directionality) {
      // Character's LEFT_TO_RIGHT (0) maps to 1, RIGHT_TO_LEFT (1) and RIGHT_TO_LEFT_ARABIC (2)
      // map to 0, and digits, spaces and the rest map to 2.
      switch(directionality) {
          case 0: {
              return 1;
          }
          case 1: 
          case 2: {
              return 0;
          }
          default: {
              return 2;
          }
      }
  }

  // Like classifyStrong, but also treats embedding and override marks as strong.
  static int classifyAnyStrong(int directionality) {
      // In Character's constants, 14 and 15 are the left-to-right embedding and override, and 16
      // and 17 the right-to-left ones.
      switch(directionality) {
          case 0: {
              return 1;
          }
          case 1: 
          case 2: {
              return 0;
          }
          case 14: 
          case 15: {
              return 1;
          }
          case 16: 
          case 17: {
              return 0;
          }
          default: {
              return 2;
          }
      }
  }

  private static class LocaleHeuristic extends BaseHeuristic {
      static final LocaleHeuristic INSTANCE;

      static {
          INSTANCE = new LocaleHeuristic();
      }

      LocaleHeuristic() {
          super(null);
      }

      @Override
      protected boolean defaultRtl() {
          // A layout direction of 1 is right-to-left; with no algorithm, LOCALE never scans the
          // text.
          return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == 1;
      }
  }

  private static class FirstStrongAlgorithm implements DirectionAlgorithm {
      static final FirstStrongAlgorithm RTL_INSTANCE;
      private final boolean rtl;

      static {
          RTL_INSTANCE = new FirstStrongAlgorithm(true);
      }

      private FirstStrongAlgorithm(boolean rtl) {
          this.rtl = rtl;
      }

      @Override
      public int determine(CharSequence text, int start, int count) {
          int end = start + count;
          int found = 0;
          int index = start;
          // With rtl true, the first right-to-left character returns 0 at once. Left-to-right
          // characters only set found, so "ab" gives 1 and "a" followed by a Hebrew letter gives
          // 0; "12" has no strong character and gives 2.
          while(index < end) {
              int directionality = Character.getDirectionality(text.charAt(index));
              switch(TextDirectionHeuristics.classifyStrong(directionality)) {
                  case 0: {
                      if(this.rtl) {
                          return 0;
                      }

                      found = 1;
                      break;
                  }
                  case 1: {
                      if(!this.rtl) {
                          return 1;
                      }

                      found = 1;
                      break;
                  }
              }

              ++index;
          }

          // found is set only by the direction opposite to rtl, so reaching here with found means
          // no character of the rtl direction appeared.
          if(found != 0) {
              return this.rtl ? 1 : 0;
          }

          return 2;
      }
  }

  private interface DirectionAlgorithm {
      int determine(CharSequence text, int start, int count);
  }

  private static class AnyStrongAlgorithm implements DirectionAlgorithm {
      static final AnyStrongAlgorithm INSTANCE;

      static {
          INSTANCE = new AnyStrongAlgorithm();
      }

      @Override
      public int determine(CharSequence text, int start, int count) {
          int end = start + count;
          int result;
          // Stops at the first character rated other than 2: "1a" rates '1' as 2, then 'a' as 1,
          // and returns 1; an empty range returns 2.
          for(result = 2; start < end && result == 2; ++start) {
              result = TextDirectionHeuristics.classifyAnyStrong(Character.getDirectionality(text.charAt(start)));
          }

          return result;
      }
  }

  private static class BooleanHeuristic extends BaseHeuristic {
      private final boolean rtlDefault;

      BooleanHeuristic(DirectionAlgorithm algorithm, boolean rtlDefault) {
          super(algorithm);
          this.rtlDefault = rtlDefault;
      }

      @Override
      protected boolean defaultRtl() {
          return this.rtlDefault;
      }
  }

  private abstract static class BaseHeuristic implements TextDirectionHeuristic {
      private final DirectionAlgorithm algorithm;

      BaseHeuristic(DirectionAlgorithm algorithm) {
          this.algorithm = algorithm;
      }

      private boolean checkRtl(CharSequence text, int start, int count) {
          // Undecided uses defaultRtl, so FIRSTSTRONG_RTL on "123" reports right-to-left.
          switch(this.algorithm.determine(text, start, count)) {
              case 0: {
                  return true;
              }
              case 1: {
                  return false;
              }
              default: {
                  return this.defaultRtl();
              }
          }
      }

      protected abstract boolean defaultRtl();

      @Override
      public boolean isRtl(char[] chars, int start, int count) {
          // A null array gets the same IllegalArgumentException as null text.
          return this.isRtl(chars == null ? null : CharBuffer.wrap(chars), start, count);
      }

      @Override
      public boolean isRtl(CharSequence text, int start, int count) {
          if(text != null) {
              if(start >= 0) {
                  if(count >= 0) {
                      // start + count must not exceed the length, written to avoid overflow:
                      // length 5, start 3, count 2 passes, count 3 throws.
                      if(text.length() - count >= start) {
                          if(this.algorithm == null) {
                              return this.defaultRtl();
                          }

                          return this.checkRtl(text, start, count);
                      }
                  }
              }
          }

          throw new IllegalArgumentException();
      }
  }
}
