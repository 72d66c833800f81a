package com.torrotix.ubuild.runtime.scripting.helpers;

import java.io.Serializable;

/*
 * Range of {@link Comparable} elements.  Beyond null and class checks of the edges
 * it is up to the client to ensure the elements are reasonable.
 */
abstract class Range
implements Serializable {

    /**
     * The four subclasses differ only in which edges include their endpoint. Instances are
     * immutable and made only through the static factories. EMPTY must stay declared before the
     * other constants, because the factories return EMPTY for equal edges and it is still null
     * until its own initializer runs. Changing any serialVersionUID breaks reading ranges
     * serialized earlier.
     */
    private static final long serialVersionUID = 1;

    /** The empty / null range. */
    public static final Range EMPTY = open(Comparables.INF, Comparables.NEG_INF);

    /** The range consisting of all points of interest (i.e. {@link Number}s) known to runtime. */
    public static final Range ALL = closed(Comparables.NEG_INF, Comparables.INF);

    /** The range consisting of all finite points of interest (i.e. {@link Number}s) known to runtime. */
    public static final Range FINITE = open(Comparables.NEG_INF, Comparables.INF);


    /** The &quot;left&quot; edge of the range. */
    protected final Comparable left;

    /** The &quot;right&quot; edge of the range. */
    protected final Comparable right;


    /**
     * Creates a new <code>LeftHalfOpenRange</code>.  It is expected that the two arguments
     * passed into the method will be {@link Comparable}s (e.g. {@link Number}s).  If once
     * passed these arguments are not {@link Comparable}s later code will throw a
     * {@link ClassCastException}.
     *
     * @param left The &quot;left&quot; edge of the range (i.e. the lesser value).
     * @param right The &quot;right&quot; edge of the range (i.e. the greater value).
     *
     * @return Either <code>Range.EMPTY</code> iff the arguments are equivalent as per
     * {@link Comparables#eq(Comparable, Comparable)} or a new left-half-open range otherwise.
     *
     * @throws NullPointerException Iff the value passed into <code>left</code> is <code>null</code>
     * or the value passed into <code>right</code> is <code>null</code>.
     */
    public static Range leftHalfOpen(final Comparable left, final Comparable right) {
        // A half-open range with equal edges contains no point: leftHalfOpen(3, 3) would be (3,
        // 3], which holds nothing. The shared EMPTY is returned instead.
        Range result = EMPTY;

        if (Comparables.ne(left, right)) {
            result = new LeftHalfOpenRange(left, right);
        }

        return result;
    }


    /**
     * Creates a new <code>RightHalfOpenRange</code>.  It is expected that the two arguments
     * passed into the method will be {@link Comparable}s (e.g. {@link Number}s).  If once
     * passed these arguments are not {@link Comparable}s later code will throw a
     * {@link ClassCastException}.
     *
     * @param left The &quot;left&quot; edge of the range (i.e. the lesser value).
     * @param right The &quot;right&quot; edge of the range (i.e. the greater value).
     *
     * @return Either <code>Range.EMPTY</code> iff the arguments are equivalent as per
     * {@link Comparables#eq(Comparable, Comparable)} or a new right-half-open range otherwise.
     *
     * @throws NullPointerException Iff the value passed into <code>left</code> is <code>null</code>
     * or the value passed into <code>right</code> is <code>null</code>.
     */
    public static Range rightHalfOpen(final Comparable left, final Comparable right) {
        // rightHalfOpen(3, 3) would be [3, 3), also empty, so EMPTY is returned.
        Range result = EMPTY;

        if (Comparables.ne(left, right)) {
            result = new RightHalfOpenRange(left, right);
        }

        return result;
    }


    /**
     * Creates a new <code>OpenRange</code>.  It is expected that the two arguments
     * passed into the method will be {@link Comparable}s (e.g. {@link Number}s).  If once
     * passed these arguments are not {@link Comparable}s later code will throw a
     * {@link ClassCastException}.
     *
     * @param left The &quot;left&quot; edge of the range (i.e. the lesser value).
     * @param right The &quot;right&quot; edge of the range (i.e. the greater value).
     *
     * @return Either <code>Range.EMPTY</code> iff the arguments are equivalent as per
     * {@link Comparables#eq(Comparable, Comparable)} or a new open range otherwise.
     *
     * @throws NullPointerException Iff the value passed into <code>left</code> is <code>null</code>
     * or the value passed into <code>right</code> is <code>null</code>.
     */
    public static Range open(final Comparable left, final Comparable right) {
        // open(3, 3) would be (3, 3), empty in the same way.
        Range result = EMPTY;

        if (Comparables.ne(left, right)) {
            result = new OpenRange(left, right);
        }

        return result;
    }


    /**
     * Creates a new <code>ClosedRange</code>.  It is expected that the two arguments
     * passed into the method will be {@link Comparable}s (e.g. {@link Number}s).  If once
     * passed these arguments are not {@link Comparable}s later code will throw a
     * {@link ClassCastException}.
     *
     * @param left The &quot;left&quot; edge of the range (i.e. the lesser value).
     * @param right The &quot;right&quot; edge of the range (i.e. the greater value).
     *
     * @return A new closed range.
     *
     * @throws NullPointerException Iff the value passed into <code>left</code> is <code>null</code>
     * or the value passed into <code>right</code> is <code>null</code>.
     */
    public static Range closed(final Comparable left, final Comparable right) {
        // Equal edges are not collapsed, because closed(3, 3) is [3, 3], which contains exactly 3.
        return new ClosedRange(left, right);
    }


    /**
     * Creates a new 'mixin' instance of <code>Range</code>.  Subclasses like
     * <code>OpenRange</code> add the specific behavior needed.
     *
     * @param left The &quot;left&quot; edge of the range (i.e. the lesser value).
     * @param right The &quot;right&quot; edge of the range (i.e. the greater value).
     *
     * @throws NullPointerException Iff the value passed into <code>left</code> is
     * <code>null</code> or the value passed into <code>right</code> is <code>null</code>.
     * @throws IllegalArgumentException Iff neither value is {@link Comparables#INF} and
     * the two values are of different classes (the two values aren't comparable).
     */
    private Range(final Comparable left, final Comparable right) {
        // Null edges fail here, so contains, equals and hashCode can use the edges without checks.
        if (left == null) {
            throw new NullPointerException("left");
        }

        if (right == null) {
            throw new NullPointerException("right");
        }

        // Only Comparables.INF, compared by identity, skips the class check. Otherwise both edges
        // must be the exact same class, so an Integer edge paired with a Long edge is rejected
        // even though the values are numerically comparable.
        if (left != Comparables.INF &&
            right != Comparables.INF &&
            left.getClass() != right.getClass()) {

            throw new IllegalArgumentException("objects not comparable");
        }

        this.left = left;
        this.right = right;
    }

    /** @return The &quot;left&quot; edge of the range (i.e. the lesser value). */
    public Comparable left() { return left; }

    /** @return The &quot;right&quot; edge of the range (i.e. the greater value). */
    public Comparable right() { return right; }


    /**
     * Computes the overlap of a range with another.
     * <p /><strong>IMPORTANT:</strong>This also defines the empty set as a subset of itself.
     *
     * @param rhs Some range.  May not be <code>null</code>.
     *
     * @return <code>true</code> If the two ranges intersect or are equal; <code>false</code>
     * otherwise.
     */
    public boolean overlaps(final Range rhs) {
        // Overlap is tested through edge points, so ranges that only touch at an edge both exclude
        // do not overlap: (1, 2) and (2, 3) give false, and their union throws. The equals clause
        // is what makes (1, 2) overlap itself, since neither of its edges lies inside it.
        return this.contains(rhs.left()) ||
               this.contains(rhs.right()) ||
               rhs.contains(left()) ||
               rhs.contains(right()) ||
               this.equals(rhs);
    }


    /**
     * Checks to see if a range contains another.
     * <p /><strong>IMPORTANT:</strong>This also defines the empty set as a subset of itself.
     *
     * @param rhs Some range.  May not be <code>null</code>.
     *
     * @return <code>true</code> If this range contains the passed-in range completely.
     */
    public boolean contains(final Range rhs) {
        // [1, 4] contains (1, 4) because 1 and 4 are inside it, while (1, 4) does not contain [1,
        // 4]. (1, 4) still contains itself through the equals clause.
        return (this.contains(rhs.left()) && this.contains(rhs.right())) ||
               this.equals(rhs);
    }


    /**
     * Takes the logical union of two ranges (i.e. <code>this U rhs</code>).
     * <p /><strong>IMPORTANT:</strong>This also defines the empty set as a subset of itself.
     *
     * @param rhs Some range.  May not be <code>null</code>.
     *
     * @return A new range that is the union of <code>this</code> and <code>rhs</code>.
     *
     * @throws IllegalArgumentException IFF <code>overlaps</code> is <code>false</code>.
     */
    public Range union(final Range rhs) {
        if (!overlaps(rhs)) {
            throw new IllegalArgumentException("Ranges do not overlap");
        }

        final Comparable left  = this.left();
        final Comparable right = this.right();

        final Comparable rhsLeft  = rhs.left();
        final Comparable rhsRight = rhs.right();

        final boolean leftOpen    = this.isLeftOpen();
        final boolean rightOpen   = this.isRightOpen();
        final boolean rhsLeftOpen  = rhs.isLeftOpen();
        final boolean rhsRightOpen = rhs.isRightOpen();

        Range result = null;

        // Example: [1, 3) with (2, 5] takes left 1 from the closed side of this range and right 5
        // from the closed side of rhs, giving [1, 5].
        final Comparable newLeft = Comparables.min(left, rhsLeft);
        final Comparable newRight = Comparables.max(right, rhsRight);

        // The new edge is open only when every range that supplied it has that edge open.
        final boolean newLeftOpen =
            ((!Comparables.eq(newLeft, left) || leftOpen) &&
            (!Comparables.eq(newLeft, rhsLeft) || rhsLeftOpen));

        final boolean newRightOpen =
            ((!Comparables.eq(newRight, right) || rightOpen) &&
            (!Comparables.eq(newRight, rhsRight) || rhsRightOpen));

        // The shape follows from the two flags. Every factory except closed turns equal edges into
        // EMPTY.
        if (newLeftOpen && newRightOpen) {
            result = Range.open(newLeft, newRight);
        }
        else
        if (newLeftOpen) {
            result = Range.leftHalfOpen(newLeft, newRight);
        }
        else
        if (newRightOpen) {
            result = Range.rightHalfOpen(newLeft, newRight);
        }
        else {
            result = Range.closed(newLeft, newRight);
        }

        return result;
    }


    /**
     * Takes the logical intersection of two ranges.
     * <p /><strong>IMPORTANT:</strong>This also defines the empty set as a subset of itself.
     *
     * @param rhs Some range.  May not be <code>null</code>.
     *
     * @return A new range that is the intersection of <code>this</code> and <code>rhs</code>.
     *
     * @throws IllegalArgumentException IFF <code>overlaps</code> is <code>false</code>.
     */
    public Range intersect(final Range rhs) {
        if (!overlaps(rhs)) {
            throw new IllegalArgumentException("Ranges do not overlap");
        }

        final Comparable left  = this.left();
        final Comparable right = this.right();

        final Comparable rhsLeft  = rhs.left();
        final Comparable rhsRight = rhs.right();

        final boolean leftOpen     = this.isLeftOpen();
        final boolean rightOpen    = this.isRightOpen();
        final boolean rhsLeftOpen  = rhs.isLeftOpen();
        final boolean rhsRightOpen = rhs.isRightOpen();

        Range result = null;

        // Example: [1, 4) with (2, 5] takes left 2, which is open in rhs, and right 4, which is
        // open in this range, giving (2, 4).
        final Comparable newLeft  = Comparables.max(left, rhsLeft);
        final Comparable newRight = Comparables.min(right, rhsRight);

        final boolean newLeftOpen =
            ((Comparables.eq(left, rhsLeft) && leftOpen && rhsLeftOpen) ||
            (Comparables.eq(newLeft, left) && leftOpen) ||
            (Comparables.eq(newLeft, rhsLeft) && rhsLeftOpen));

        final boolean newRightOpen =
            ((Comparables.eq(right, rhsRight) && rightOpen && rhsRightOpen) ||
            (Comparables.eq(newRight, right) && rightOpen) ||
            (Comparables.eq(newRight, rhsRight) && rhsRightOpen));

        // Closed ranges touching at a point, such as [1, 2] and [2, 3], give closed(2, 2), the
        // single point 2.
        if (newLeftOpen && newRightOpen) {
            result = Range.open(newLeft, newRight);
        }
        else
        if (newLeftOpen) {
            result = Range.leftHalfOpen(newLeft, newRight);
        }
        else
        if (newRightOpen) {
            result = Range.rightHalfOpen(newLeft, newRight);
        }
        else {
            result = Range.closed(newLeft, newRight);
        }

        return result;
    }


    /** Flag for left-edge openness/closedness.  */
    public abstract boolean isLeftOpen();

    /** Flag for right-edge openness/closedness.  */
    public abstract boolean isRightOpen();

    /**
     * Checks to see if a point (i.e. a value) is contained by the range.
     *
     * @param value The value to check.  It is expected to be comparable with the
     * edges of the range (typically a {@link Number}); otherwise a
     * {@link ClassCastException} may be thrown.
     *
     * @return <code>true</code> if the range contains the value.
     */
    public abstract boolean contains(final Comparable value);


    /**
     * Equality operation.
     *
     * @param obj Some object.
     *
     * @return <code>true</code> If the two ranges are the same.
     */
    @Override
    public abstract boolean equals(final Object obj);


    /**
     * Hashing function.
     *
     * @return A hash code for the range.
     */
    @Override
    public abstract int hashCode();


    /**
     * Turns a range into a {@link String}.
     *
     * @return The range as a {@link String}.
     */
    @Override
    public abstract String toString();


    /** Left-half-open range implementation. */
    private static final class LeftHalfOpenRange
    extends Range {

        private static final long serialVersionUID = 1;


        /** Private instantiation.  @see Range#leftHalfOpen(Comparable, Comparable) for a factory method. */
        private LeftHalfOpenRange(final Comparable left, final Comparable right) {
            super(left, right);
        }


        /**
         * Checks to see if a point (i.e. a value) is contained by the range.
         *
         * @param value The value to check.
         *
         * @return <code>true</code> if the range contains the value.
         */
        @Override
        public boolean contains(final Comparable value) {
            // (left, right]: 3 is in (1, 3], but 1 is not.
            return left.compareTo(value) < 0 && right.compareTo(value) >= 0;
        }


        /**
         * Equality operation.
         *
         * @param obj Some object.
         *
         * @return <code>true</code> If the two ranges are the same.
         */
        @Override
        public boolean equals(final Object obj) {
            boolean result = false;

            if (obj == this) {
                result = true;
            }
            else
            if (obj instanceof LeftHalfOpenRange) {
                final LeftHalfOpenRange rhs = (LeftHalfOpenRange) obj;

                // Uses equals on the edges, not Comparables.eq, and requires the same subclass. So
                // [1, 2] never equals (1, 2], and an Integer edge never equals a Long edge of the
                // same value.
                result = left().equals(rhs.left()) &&
                         right().equals(rhs.right());
            }

            return result;
        }


        /**
         * Hashing function.
         *
         * @return A hash code for the range.
         */
        @Override
        public int hashCode() {
            // Each subclass uses its own seed and multiplier, so the same edges in different
            // shapes tend to hash differently. Int overflow in the multiply wraps around, as Java
            // defines.
            int result = -239303923;

            result = 23911 * result + left().hashCode();
            result = 23911 * result + right().hashCode();

            return result;
        }


        /**
         * Turns a range into a {@link String}.
         *
         * @return The range as a {@link String}.
         */
        @Override
        public String toString() {
            // Interval notation: a parenthesis marks an open edge and a bracket a closed one.
            return "(" + left() + ", " + right() + "]";
        }


        /** Flag for left-edge openness/closedness.  */
        @Override
        public boolean isLeftOpen() {
            return true;
        }


        /** Flag for right-edge openness/closedness.  */
        @Override
        public boolean isRightOpen() {
            return false;
        }
    }


    /** Right-half-open range implementation. */
    private static final class RightHalfOpenRange
    extends Range {

        private static final long serialVersionUID = 1;


        /** Private instantiation.  @see Range#rightHalfOpen(Comparable, Comparable) for a factory method. */
        private RightHalfOpenRange(final Comparable left, final Comparable right) {
            super(left, right);
        }


        /**
         * Checks to see if a point (i.e. a value) is contained by the range.
         *
         * @param value The value to check.
         *
         * @return <code>true</code> if the range contains the value.
         */
        @Override
        public boolean contains(final Comparable value) {
            // [left, right): 1 is in [1, 3), but 3 is not.
            return left.compareTo(value) <= 0 && right.compareTo(value) > 0;
        }


        /**
         * Equality operation.
         *
         * @param obj Some object.
         *
         * @return <code>true</code> If the two ranges are the same.
         */
        @Override
        public boolean equals(final Object obj) {
            boolean result = false;

            if (obj == this) {
                result = true;
            }
            else
            if (obj instanceof RightHalfOpenRange) {
                final RightHalfOpenRange rhs = (RightHalfOpenRange) obj;

                result = left().equals(rhs.left()) &&
                         right().equals(rhs.right());
            }

            return result;
        }


        /**
         * Hashing function.
         *
         * @return A hash code for the range.
         */
        @Override
        public int hashCode() {
            int result = -723423;

            result = 39281 * result + left().hashCode();
            result = 39281 * result + right().hashCode();

            return result;
        }


        /**
         * Turns a range into a {@link String}.
         *
         * @return The range as a {@link String}.
         */
        @Override
        public String toString() {
            return "[" + left() + ", " + right() + ")";
        }


        /** Flag for left-edge openness/closedness.  */
        @Override
        public boolean isLeftOpen() {
            return false;
        }


        /** Flag for right-edge openness/closedness.  */
        @Override
        public boolean isRightOpen() {
            return true;
        }
    }


    /** Open range implementation. */
    private static final class OpenRange
    extends Range {

        private static final long serialVersionUID = 1;


        /** Private instantiation.  @see Range#open(Comparable, Comparable) for a factory method. */
        private OpenRange(final Comparable left, final Comparable right) {
            super(left, right);
        }


        /**
         * Checks to see if a point (i.e. a value) is contained by the range.
         *
         * @param value The value to check.
         *
         * @return <code>true</code> if the range contains the value.
         */
        @Override
        public boolean contains(final Comparable value) {
            // Both edges are excluded: of 1, 2 and 3, only 2 is in (1, 3).
            return left.compareTo(value) < 0 && right.compareTo(value) > 0;
        }


        /**
         * Equality operation.
         *
         * @param obj Some object.
         *
         * @return <code>true</code> If the two ranges are the same.
         */
        @Override
        public boolean equals(final Object obj) {
            boolean result = false;

            if (obj == this) {
                result = true;
            }
            else
            if (obj instanceof OpenRange) {
                final OpenRange rhs = (OpenRange) obj;

                result = left().equals(rhs.left()) &&
                         right().equals(rhs.right());
            }

            return result;
        }


        /**
         * Hashing function.
         *
         * @return A hash code for the range.
         */
        @Override
        public int hashCode() {
            int result = 23993921;

            result = 2993 * result + left().hashCode();
            result = 2993 * result + right().hashCode();

            return result;
        }


        /**
         * Turns a range into a {@link String}.
         *
         * @return The range as a {@link String}.
         */
        @Override
        public String toString() {
            return "(" + left() + ", " + right() + ")";
        }


        /** Flag for left-edge openness/closedness.  */
        @Override
        public boolean isLeftOpen() {
            return true;
        }


        /** Flag for right-edge openness/closedness.  */
        @Override
        public boolean isRightOpen() {
            return true;
        }
    }


    /** Closed range implementation. */
    private static final class ClosedRange
    extends Range {

        private static final long serialVersionUID = 1;


        /** Private instantiation.  @see Range#closed(Comparable, Comparable) for a factory method. */
        private ClosedRange(final Comparable left, final Comparable right) {
            super(left, right);
        }


        /**
         * Checks to see if a point (i.e. a value) is contained by the range.
         *
         * @param value The value to check.
         *
         * @return <code>true</code> if the range contains the value.
         */
        @Override
        public boolean contains(final Comparable value) {
            // Both edges are included: 1, 2 and 3 are all in [1, 3].
            return left.compareTo(value) <= 0 && right.compareTo(value) >= 0;
        }


        /**
         * Equality operation.
         *
         * @param obj Some object.
         *
         * @return <code>true</code> If the two ranges are the same.
         */
        @Override
        public boolean equals(final Object obj) {
            boolean result = false;

            if (obj == this) {
                result = true;
            }
            else
            if (obj instanceof ClosedRange) {
                final ClosedRange rhs = (ClosedRange) obj;

                result = left().equals(rhs.left()) &&
                         right().equals(rhs.right());
            }

            return result;
        }


        /**
         * Hashing function.
         *
         * @return A hash code for the range.
         */
        @Override
        public int hashCode() {
            int result = 579301;

            result = -947832 * result + left().hashCode();
            result = -947832 * result + right().hashCode();

            return result;
        }


        /**
         * Turns a range into a {@link String}.
         *
         * @return The range as a {@link String}.
         */
        @Override
        public String toString() {
            return "[" + left() + ", " + right() + "]";
        }


        /** Flag for left-edge openness/closedness.  */
        @Override
        public boolean isLeftOpen() {
            return false;
        }


        /** Flag for right-edge openness/closedness.  */
        @Override
        public boolean isRightOpen() {
            return false;
        }
    }
}
