/*
 * A checked exception with no members of its own, which the S3 upload exception extends.
 */
package arc.amazon;

public class S3Exception extends Exception
{
}
