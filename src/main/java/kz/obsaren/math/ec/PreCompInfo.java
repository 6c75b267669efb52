package kz.obsaren.math.ec;

/**
 * Interface for classes storing precomputation data for multiplication
 * algorithms.
 */
interface PreCompInfo
{
    // marker interface
}
