/*
 * Factory for one transform id, building forward and reverse Transforms.
 */
package archive;

public interface TransformType {
   public int typeId();

   public Transform createTransform(ItemSink sink);
   public Transform createReverseTransform(ItemSink sink);

}
