/*
 * Loads one category by id into the inherited name-and-description editor and writes the edited
 * texts back into that same loaded object; open returns null when no category has the id, and
 * store relies on open having loaded it first.
 */
package soltalio.organizer.activity.category;

import app.data.model.ItemModel;
import app.store.DatabaseException;
import soltalio.organizer.R;
import soltalio.organizer.activity.section.SectionActivity;

/**
 * Edits the name and description of the one category given as extra "a", for example when the
 * sync refused a text as too long: SectionActivity's screen, loading and saving a category.
 * Saving returns the id as extra "a".
 */
public class CategoryActivity extends SectionActivity {

	ItemModel category;

	@Override
	protected int getScreenName() {
		return 36;
	}

	@Override
	protected int getTitleRes() {
		return R.string.title_category;
	}

	@Override
	protected String[] open(long id) throws DatabaseException {
		category = database.getCategory(id);
		return category != null ? new String[] { category.getName(), category.getDescription() } : null;
	}

	@Override
	protected boolean store(String name, String description) throws DatabaseException {
		category.setName(name);
		category.setDescription(description);
		// An unchanged category counts as saved without a database write; otherwise the update's
		// own result decides.
		return !category.isModified() || database.updateCategory(category);
	}

	@Override
	protected String getSaveErrorCode() {
		return "1-38";
	}

	@Override
	protected int getLogCode() {
		return 912;
	}
}
