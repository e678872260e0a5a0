/*
 * Holds the editing state for an intersection: a collection of streets and vehicle phases, one
 * street being edited (entry), and one pending bearing within that street. Callers pick a street
 * with selectEntry and a bearing with selectSubEntry, change or replace the pending bearing, then
 * write it back with saveSubEntry and saveEntry. What saveEntry does depends on the deleting flag
 * and on whether selectedIndex points into the street array. applyChanges works apart from the
 * street edits and rebuilds the vehicle phase list for the current slot and direction.
 */
package app.ui;

import androidx.lifecycle.ViewModel;

import app.model.CompassDirection;
import app.model.Bearing;
import app.model.IntersectionInfo;
import app.model.Street;
import app.model.Movement;

import java.util.ArrayList;

public class IntersectionViewModel extends ViewModel
{
   private IntersectionInfo collection = new IntersectionInfo();
   private Street entry = new Street();
   private int slot = 0;
   private CompassDirection direction = CompassDirection.north;
   /**
    * -1 means no street is selected, so saveEntry appends entry instead of replacing an existing
    * street.
    */
   private int selectedIndex = -1;
   private boolean deleting = false;
   private boolean forceRefresh = false;
   private boolean pending = false;
   private int subIndex = 0;
   private Bearing pendingItem = null;
   private ArrayList<Movement> originalItems;

   public void setSlotDirection(int slot, CompassDirection direction)
   {
      this.slot = slot;
      this.direction = direction;
   }

   public void selectSubEntry(int subPos)
   {
      subIndex = subPos;
      pending = false;
      // When subPos is past the end of the array, pendingItem becomes null and saveSubEntry does
      // nothing until setPendingItem supplies a bearing.
      pendingItem = entry.getBearings().length > subPos ? entry.getBearings()[subPos].copy() : null;
   }

   public void selectEntry(int position)
   {
      deleting = false;
      selectedIndex = position;
      // A negative or too-large position gives a fresh Street, which saveEntry appends only if it
      // has a non-empty display name.
      entry = position >= 0 && collection.getStreets().length > position ? collection.getStreets()[position].copy() : new Street();
   }

   public Bearing getPendingItem()
   {
      return pendingItem;
   }

   public CompassDirection getDirection()
   {
      return direction;
   }

   public IntersectionInfo getCollection()
   {
      return collection;
   }

   public Street getEntry()
   {
      return entry;
   }

   public int getSlot()
   {
      return slot;
   }

   public ArrayList<Movement> getOriginalItems()
   {
      return originalItems;
   }

   public boolean isPending()
   {
      return pending;
   }

   public void setForceRefresh(boolean forceRefresh)
   {
      this.forceRefresh = forceRefresh;
   }

   public void setPendingItem(Bearing pendingItem)
   {
      this.pendingItem = pendingItem;
   }

   public void setCollection(IntersectionInfo collection)
   {
      this.collection = collection;
   }

   public void setPending(boolean pending)
   {
      this.pending = pending;
   }

   public void setDeleting(boolean deleting)
   {
      this.deleting = deleting;
   }

   public void setOriginalItems(ArrayList<Movement> originalItems)
   {
      this.originalItems = originalItems;
   }

   public void applyChanges()
   {
      // The rebuild also runs when originalItems is null; nothing is then appended, so only the
      // filter below takes effect.
      if (forceRefresh || originalItems == null)
      {
         final ArrayList<Movement> withinScope = new ArrayList<>();
         for (Movement item : collection.getVehiclePhases())
         {
            // Example: with slot 2 and direction north, a phase with ring 2 from north is dropped
            // and a ring 1 phase is kept; slot 0 or a null direction keeps every phase.
            if (slot <= 0 || direction == null || item.getRing() != slot || item.getFrom() != direction)
            {
               withinScope.add(item);
            }
         }

         if (originalItems != null)
         {
            withinScope.addAll(originalItems);
         }

         collection.setVehiclePhases(withinScope.toArray(new Movement[0]));
      }
   }

   public void saveSubEntry()
   {
      if (pendingItem != null)
      {
         // An index inside the array replaces that bearing in place; any other index appends the
         // bearing.
         if (entry.getBearings().length > subIndex)
         {
            entry.getBearings()[subIndex] = pendingItem;
         }
         else
         {
            entry.addBearing(pendingItem);
         }
      }
   }

   public void saveEntry()
   {
      if (deleting)
      {
         if (collection.getStreets().length > 1)
         {
            final Street[] abridged = new Street[collection.getStreets().length - 1];

            for (int i = 0; i < abridged.length; i++)
            {
               // Indexes at or after the removed one read one slot further on. Example: with three
               // streets and selectedIndex 1, the result holds streets 0 and 2.
               abridged[i] = collection.getStreets()[i >= selectedIndex ? i + 1 : i];
            }

            collection.setStreets(abridged);
         }
         else
         {
            collection.setStreets(new Street[0]);
         }
      }
      else if (selectedIndex >= 0 && collection.getStreets().length > selectedIndex)
      {
         collection.getStreets()[selectedIndex] = entry;
      }
      else if (entry.getName().displayName() != null && entry.getName().displayName().length() > 0)
      {
         final Street[] expanded = new Street[collection.getStreets().length + 1];
         System.arraycopy(collection.getStreets(), 0, expanded, 0, collection.getStreets().length);
         expanded[collection.getStreets().length] = entry;
         collection.setStreets(expanded);
      }
   }

}
