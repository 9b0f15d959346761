/*
 * Empty package-private class with no members.
 */
package archive;

class Stub
{
}
