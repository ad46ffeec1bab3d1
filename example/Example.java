/*
 * Opens an EntityManager over the SQLite file named by args[0], creates or updates the person and
 * pet tables with migrate, and then stores one person and two pets. It then lists that person's
 * pets with their owner's names and prints row counts. It disposes the provider last.
 */
import net.java.ao.DBParam;
import net.java.ao.Entity;
import net.java.ao.EntityManager;

import org.melnofen.nongnu.laksvij.db.SQLiteDatabaseProvider;

/** Keeps people and their pets in the SQLite file given as the argument. */
public class Example {

	public interface Person extends Entity {
		String getName();
		void setName(String name);
	}

	public interface Pet extends Entity {
		String getName();
		void setName(String name);

		Person getOwner();
		void setOwner(Person owner);
	}

	public static void main(String[] args) throws Exception {
		EntityManager manager = new EntityManager(new SQLiteDatabaseProvider("jdbc:sqlite:" + args[0]));
		manager.migrate(Person.class, Pet.class);

		Person ada = manager.create(Person.class, new DBParam("name", "Ada"));
		manager.create(Pet.class, new DBParam("name", "Rex"), new DBParam("ownerID", ada));
		// Rex gets its owner column at insert time, while Tom is inserted bare and gets its name
		// and owner through setters and save(); on a new file both rows are printed, then "1
		// people, 2 pets".
		Pet tom = manager.create(Pet.class);
		tom.setName("Tom");
		tom.setOwner(ada);
		tom.save();

		for (Pet pet : manager.find(Pet.class, "ownerID = ?", ada.getID())) {
			System.out.println("pet " + pet.getID() + ": " + pet.getName() + " of " + pet.getOwner().getName());
		}
		System.out.println(manager.count(Person.class) + " people, " + manager.count(Pet.class) + " pets");
		manager.getProvider().dispose();
	}
}
