package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;

import java.util.function.Function;

/**
 * Every instance is exactly one of Left or Right, because the constructor is private and only
 * those two subclasses call it.
 */
public class Either<L, R> {

    private final L left;
    private final R right;
    
    private static final class Left<L, R> extends Either<L, R>{

        Left(L left) {
            super(left, null);
        }
        
    }
    
    private static final class Right<L, R> extends Either<L, R>{

        Right(R right) {
            super(null, right);
        }
        
    }

    /**
     * The unused side is always stored as null.
     */
    private Either(L left, R right) {
        this.left = left;
        this.right = right;
    }
    
    /**
     * The side is decided by subclass, not by null checks, so left(null) is still a Left.
     */
    public boolean isLeft() {
        return this instanceof Left;
    }

    public boolean isRight() {
        return this instanceof Right;
    }

    public L getLeft() {
        if (isLeft()) {
            return left;
        } else {
            throw new IllegalStateException("You can not call getLeft() on a Right referenced Either.");
        }
    }

    public R getRight() {
        if (isRight()) {
            return right;
        } else {
            throw new IllegalStateException("You can not call getRight() on a Left referenced Either.");
        }
    }
    
    /**
     * Apply is a convenience method to avoid unwrapping the Either by hand. You can just define
     * two functions (right and left).  Based on if the Either is a Left or a Right, you will
     * be given the corresponding side and you can just return the correct new type.
     * 
     * @param <X>  Left type of the new Either
     * @param <Y>  Right type of the new Either
     * @param leftFn   Function to handle the left
     * @param rightFn  Function to handle the right
     * @return   A new Either with the correct type.
     */
    public <X, Y> Either<X, Y> apply(Function<L, X> leftFn, Function<R, Y> rightFn) {
        Preconditions.checkNotNull(leftFn, "Left function can not be null");
        Preconditions.checkNotNull(rightFn, "Right function can not be null");

        // The result always keeps this instance's side; only its value is mapped.
        return isLeft() ? left(leftFn.apply(getLeft())) : right(rightFn.apply(getRight()));
    }
    

    /**
     * Right-biased (think Monad)
     * 
     * flatMap lets you chain multiple Eithers by left side. The first left that is encountered is returned. 
     * 
     * @param <X> The type of the right hand side of the resulting Either
     * @param rightFn  Function that maps an either to a new type
     * @return  If this is left, return a new Either of passed in type X, else the new Either that is mapped from rightFn
     */
    public <X> Either<L, X> flattenRight(Function<R, Either<L, X>> rightFn) {
        Preconditions.checkNotNull(rightFn, "Right function can not be null");
        
        // A Left skips the function and is returned unchanged.
        if (isRight()) {
            return rightFn.apply(getRight());
        } 
        // If this is a left, then just continue on.
        return unsafeCast(this);
    }
    
    /**
     * Flattens the left side of an Either.  This is like flattenRight, but only if this is a Left we invoke the 
     * supplied function.
     * 
     * @param <X>  Left type of the new Either
     * @param leftFn  The function to perform on this Either if it is left
     * @return  The new Either
     */
    public <X> Either<X, R> flattenLeft(Function<L, Either<X, R>> leftFn) {
        Preconditions.checkNotNull(leftFn, "Left function can not be null");

        // A Right skips the function and is returned unchanged.
        if (isLeft()) {
            return leftFn.apply(getLeft());
        }
        // If this is a right, then just continue on.
        return unsafeCast(this);
        
    }

    /**
     * Convenience method to create a left of an Either (still need to provide type)
     * 
     * @param <L>  The left type of the Either
     * @param <R>  The Right type of the Either
     * @param left  The left value
     * @return  A new Either, with left value set
     */
    public static <L, R> Either<L, R> left(L left) {
        return new Left<>(left);
    }
    
    /**
     * Convenience method to create a right of an Either (still need to provide type)
     * 
     * @param <L>  The left type of the Either
     * @param <R>  The Right type of the Either
     * @param right  The right value
     * @return  A new Either, with right value set
     */
    public static <L, R> Either<L, R> right(R right) {
        return new Right<>(right);
    }


    @Override
    public String toString() {
        // Both fields are printed, so a side holding null reads the same as the unused side.
        return "Either [left=" + left + ", right=" + right + "]";
    }
    
    /**
     * Generics are erased at runtime, so this cast is never checked; only pass an instance whose
     * filled side keeps its type.
     */
    @SuppressWarnings("unchecked")
    private static <X, Y, V, W> Either<X, Y> unsafeCast(Either<V, W> value) {
        return (Either<X, Y>) value;
    }
}
