/*
 * Turns a list of AppItem and ForumItem objects into rows of service_item_layout for an Android
 * list view. getView inflates a row or reuses a recycled one, caching its child views in a
 * ViewHolder kept as the row's tag. It then gets a type/element id pair from the item, looks up
 * the element through ElementFactory, and fills in the icon, status badge, alarm animation, name,
 * description and separator. Outside server mode, a row that has a menu button gets a click
 * handler that builds a popup of actions from the item's state at click time, and a long press on
 * the row clicks that button. Moves and removals go to MoveListener and RemoveListener and are
 * never applied to the list here, so the caller owns the list and must refresh the adapter.
 */
package app.adapters;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import app.settings.AccountSettings;
import app.animation.DescriptionBuilder;
import app.animation.PopupMenu;
import app.animation.PopupMenu.PopupMenuItem;
import app.animation.ResourceUtils;
import app.animation.ViewAnimators;
import app.animation.ViewUtils;
import contacts.ContactItem;
import app.contacts.ContentDrawableFactory;
import app.elements.DrawableCacheUtils;
import elements.ElementFactory;
import app.contacts.ElementUtils;
import app.elements.ForumItem;
import app.torvenor.AppSettings;
import logging.Logger;
import app.models.ForumFlags;
import app.models.ForumStats;
import util.StringUtils;
import ru.talvovan.app_288000005791.BaseActivity;
import ru.talvovan.app_288000005791.R;

/**
 * Items are expected to be AppItem or ForumItem; for any other type the private getters return
 * null or placeholder ids.
 */
public class ServiceListAdapter extends BaseAppAdapter
{
	// Конструктор
	public ServiceListAdapter(
			BaseActivity activity,
			@Nullable List<Object> items,
			@Nullable OnClickListener itemClickListener,
			@Nullable MoveListener moveListener,
			@Nullable RemoveListener removeListener,
			@Nullable OnClickListener iconClickListener,
			@Nullable Object tagForAlarmAnimation) {
		// The same layout id is inflated again in getView for each new row.
		super(activity, R.layout.service_item_layout);
		this.activity = activity;
		this.itemClickListener = itemClickListener;
		this.iconClickListener = iconClickListener;
		// The list is stored as given, so changes the caller makes to it show up on the next
		// getCount or getView; a null list is allowed and counts as empty.
		this.items = items;
		this.moveListener = moveListener;
		this.removeListener = removeListener;
		// Passed unchanged to every ViewAnimators.update call made for a row's alarm image.
		this.alarmTag = tagForAlarmAnimation;
	}

	@Override
	public int getCount() {
		// A null item list is reported as an empty list.
		return (items != null ? items.size() : 0);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list call isEnabled for each position instead of assuming
		// every row is enabled.
		return false;
	}

	@Override
	public Object getItem(int position) {
		// There is no null check; with a null list getCount is 0, so the list never asks for a
		// position.
		return items.get(position);
	}

	// Найти набор данных по заданным параметрам
	@Nullable private ContactItem findForum(int type, int id)
	{
		// A negative type or id, such as the -1 placeholders from getItemInfo, returns null
		// without querying ElementFactory.
		return (type >= 0 && id >= 0 ? ElementFactory.get(type, id) : null);
	}

	// Получить идентификатор элемента
	@Nullable private final Logger.ElementId getItemInfo(@Nullable Object item)
	{
		if (item == null) {
			return null;
		}

		// Starts as (-1, -1), so an item of another type yields ids that the checks in getView and
		// findForum treat as absent.
		Logger.ElementId itemInfo = new Logger.ElementId(-1, -1);

		if (item instanceof AppItem) {
			final AppItem appItem = (AppItem) item;
			itemInfo.elementId = appItem.elementId;
			itemInfo.typeId = appItem.typeId;
		}
		else
		if (item instanceof ForumItem) {
			final ForumItem forumItem = (ForumItem) item;
			itemInfo.elementId = forumItem.getElementId();
			itemInfo.typeId = forumItem.getTypeId();
		}

		return itemInfo;
	}

	// Получить тему набора данных
	private final ContactItem getItemForum(@Nullable Object item)
	{
		if (item == null) {
			return null;
		}

		if (item instanceof AppItem) {
			// Only AppItem carries a forum, so ForumItem rows never use the forum icon fallback in
			// getView.
			return ((AppItem) item).forum;
		}

		return null;
	}

	// Получить наименование приложения
	@Nullable private final String getItemName(@Nullable Object item)
	{
		if (item == null) {
			return null;
		}

		if (item instanceof AppItem) {
			return ((AppItem) item).name;
		}
		else
		if (item instanceof ForumItem) {
			return ((ForumItem) item).getName();
		}

		return null;
	}

	// Получить описание приложения
	@Nullable private final String getItemDescription(@Nullable Object item)
	{
		if (item == null) {
			return null;
		}

		// For an AppItem this is handed to DescriptionBuilder; for a ForumItem it replaces an
		// empty description.
		final String stringSuffix = "Сервис";

		String defaultDescription = null;

		if (item instanceof AppItem)
		{
			final AppItem appItem = (AppItem) item;
			final ContactItem element = ElementFactory.get(appItem.typeId, appItem.elementId);

			Logger.d(element);
			Logger.d(appItem.forum);

			// The element is looked up again from the item's ids on each call, so the text follows
			// the current ElementFactory state.
			defaultDescription = DescriptionBuilder
					.build(element, appItem.forum, stringSuffix).text;
		}
		else
		if (item instanceof ForumItem)
		{
			final ForumItem forumItem = (ForumItem) item;
			defaultDescription = StringUtils.defaultIfEmpty(forumItem.getDescription(), stringSuffix);
		}

		return defaultDescription;
	}

	// Получить цвет текста приложения
	@Nullable private final String getItemColor(final Object item)
	{
		// Used when the argument is not a ContactItem, which includes a null element; in server
		// mode getView passes the list item itself, so it keeps this color unless that item is a
		// ContactItem.
		String color = "#4653C8";

		if (item != null && item instanceof ContactItem) {
			color = ContactItem.getColor((ContactItem) item);
		}

		return color;
	}

	// Установить внешнюю границу слева для заданного объекта
	private void setLeftMargin(LinearLayout view, int left)
	{
		// The cast assumes the view sits in a LinearLayout parent, because layout params take
		// their parent's type; a null view or null params leaves the margin unchanged.
		if (view != null) {
			LinearLayout.LayoutParams lp =
					(LinearLayout.LayoutParams) view.getLayoutParams();
			if (lp != null) {
				lp.setMargins(left, 0, 0, 0);
			}
		}
	}

	// Отобразить заданный элемент
	@Override
	public View getView(
			final int position,
			final View convertView,
			final ViewGroup parent)
	{
		final Object item = getItem(position);
		if (item == null) {
			// A null entry hands back convertView unchanged, with no binding.
			return convertView;
		}

		final ViewHolder holder;
		View newView = convertView;

		// A new row is inflated with attachToRoot false because the list adds it itself, and its
		// children are looked up once and stored in a ViewHolder on the root's tag.
		if (convertView == null) {
			newView = BaseActivity.getInflater(activity).
				    inflate(R.layout.service_item_layout, parent, false);

			ImageView iconImage = (ImageView) newView.findViewById(R.id.serviceItemIconImage);
			ImageView statusImage = (ImageView) newView.findViewById(R.id.serviceItemStatusImage);
			ImageView alarmImage = (ImageView) newView.findViewById(R.id.serviceItemAlarmAnimationImg);
			TextView nameText = (TextView) newView.findViewById(R.id.serviceItemNameText);
			TextView descriptionText = (TextView) newView.findViewById(R.id.serviceItemDescriptionText);
			LinearLayout mainLayout = (LinearLayout) newView.findViewById(R.id.serviceItemMainLayout);
			LinearLayout totalLayout = (LinearLayout) newView.findViewById(R.id.serviceItemTotalLayout);
			RelativeLayout menuLayout = (RelativeLayout) newView.findViewById(R.id.serviceItemMenuLayout);
			ImageView menuImage = (ImageView) newView.findViewById(R.id.serviceItemMenuImage);
			LinearLayout bottomLine = (LinearLayout) newView.findViewById(R.id.serviceItemBottomLine);
			LinearLayout clickableLayout = (LinearLayout) newView.findViewById(R.id.serviceItemClickableLayout);

			holder = new ViewHolder();
			holder.iconImage = iconImage;
			holder.statusImage = statusImage;
			holder.alarmImage = alarmImage;
			holder.nameText = nameText;
			holder.descriptionText = descriptionText;
			holder.mainLayout = mainLayout;
			holder.totalLayout = totalLayout;
			holder.menuLayout = menuLayout;
			holder.menuImage = menuImage;
			holder.bottomLine = bottomLine;
			holder.clickableLayout = clickableLayout;

			newView.setTag(holder);
		}
		else
		{
			// Recycled rows are assumed to come from this adapter, so their tag is the ViewHolder
			// set when they were inflated.
			holder = (ViewHolder) newView.getTag();
		}

		final ContactItem forum = getItemForum(item);
		final Logger.ElementId appItemId = getItemInfo(item);
		// Server mode hides the status badge, the alarm image and the menu button further down.
		final boolean useServerApp = Logger.isServerMode();

		// -1 marks a missing id and makes the later lookups fall through.
		int typeId = (appItemId != null ? appItemId.typeId : -1);
		int elementId = (appItemId != null ? appItemId.elementId : -1);

		ContactItem element = null;
		Drawable elementIcon = null;

		// ForumItem rows take their icon from the drawable cache and have no element, so they keep
		// the default text color outside server mode.
		if (item instanceof ForumItem) {
			element = null;
			elementIcon = DrawableCacheUtils.getIcon((ForumItem) item);
		}
		else
		{
			// Особый пункт -3 отображается иконкой меню приложений
			if (elementId == -3) {
				element = null;
				elementIcon = ResourceUtils.getDrawable("$user_image;@drawable;vmg_empty;vmg_main_menu_item_apps*scale=1.5f");
			}
			else
			if (typeId >= 0 && elementId >= 0 && item instanceof AppItem) {
				element = ElementFactory.get(typeId, elementId);
			}

			// Icon fallback order is: the element's icon if its domain is non-empty, then the
			// forum's icon, then the element's icon anyway; for example, an AppItem with an
			// empty-domain element gets the forum icon when it has a forum and the element icon
			// when it does not.
			if (elementIcon == null) {
				if (element != null) {
					String domain = element.getDomain();
					if (domain != null && domain.length() > 0) {
						elementIcon = ContactItem.getIcon(element);
					}
				}
				if (elementIcon == null && forum != null) {
					elementIcon = ContactItem.getIcon(forum);
				}
				if (elementIcon == null && element != null) {
					elementIcon = ContactItem.getIcon(element);
				}
			}
		}

		if (elementIcon != null)
		{
			// The item is put on the icon's tag so iconClickListener can tell which row was
			// tapped.
			holder.iconImage.setImageDrawable(elementIcon);
			holder.iconImage.setVisibility(View.VISIBLE);
			holder.iconImage.setTag(item);
			holder.iconImage.setOnClickListener(iconClickListener);
		}
		else
		{
			// The placeholder replaces any icon left on a recycled row, and INVISIBLE keeps the
			// icon's space so text lines up with rows that do have an icon.
			holder.iconImage.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_empty"));
			holder.iconImage.setVisibility(View.INVISIBLE);
		}

		if (useServerApp) {
			holder.statusImage.setVisibility(View.GONE);
		}
		else
		{
			// The status comes from the element looked up by the row's ids, including the ids a
			// ForumItem reports.
			holder.statusImage.setImageDrawable(
					ContentDrawableFactory.getStatusDrawable(
							ElementFactory.get(typeId, elementId), false
					)
			);
			holder.statusImage.setVisibility(View.VISIBLE);
			holder.statusImage.setTag(item);
			holder.statusImage.setOnClickListener(iconClickListener);
		}

		if (holder.alarmImage != null)
		{
			if (useServerApp)
			{
				holder.alarmImage.setVisibility(View.GONE);
			}
			else
			{
				final int alarmLevel = 3;
				final ContactItem relatedElementForAlarm = ElementFactory.get(typeId, elementId);
				// The alarm shows when the element has any events at level 3.
				final boolean needShowAlarmIcon = (relatedElementForAlarm.getEventCount(alarmLevel) > 0);

				if (needShowAlarmIcon)
				{
					// The code reads the result this way: negative leaves the image untouched and
					// hidden as before, zero shows it with its current drawable, and positive sets
					// the drawable first.
					final int result = ViewAnimators.update(
							111,
							holder.alarmImage,
							true,
							"serviceInListAlarm",
							alarmTag);

					if (result >= 0)
					{
						final boolean needSetImage = (result > 0);

						if (needSetImage)
						{
							// 3 dp converted to pixels is used as both the x and y offset of the
							// alarm drawable.
							final int offset = ViewUtils.dpToPx(3.0f, activity);
							holder.alarmImage.setImageDrawable(ResourceUtils.getDrawable(String.format(
									"@drawable;vmg_alarm_scale=%d*ALIGN=TL|offsetx=%d|offsety=%d",
									3, offset, offset
							)));
						}

						holder.alarmImage.setVisibility(View.VISIBLE);
						BaseActivity.startAlarmAnimation(holder.alarmImage);
					}
				}
				else
				{
					final int oldAlarm = ViewAnimators.update(
							111,
							holder.alarmImage,
							false,
							"serviceInListAlarm",
							alarmTag);

					// When update returns 0, pivot and rotation go back to 0 so a recycled row
					// does not keep a rotated alarm image.
					if (oldAlarm == 0) {
						holder.alarmImage.setPivotX(0);
						holder.alarmImage.setPivotY(0);
						holder.alarmImage.setRotation(0);
					}

					holder.alarmImage.setVisibility(View.GONE);
				}
			}
		}

		// In server mode the color comes from the item itself; otherwise it comes from the
		// looked-up element, which is null for ForumItem rows.
		final String color = getItemColor(useServerApp ? item : element);

		if (holder.nameText != null)
		{
			// A null name becomes empty, and the row then hides the name with INVISIBLE so its
			// height stays the same.
			final String name = StringUtils.defaultIfEmpty(getItemName(item), "");
			ViewUtils.applyTypeface(holder.nameText, activity);
			ViewUtils.setTextSize(holder.nameText, AppSettings.getNameTextSize());
			holder.nameText.setSingleLine(true);
			holder.nameText.setEllipsize(TextUtils.TruncateAt.END);
			// Color.parseColor throws if the string is not a valid color, so getItemColor must
			// return one.
			holder.nameText.setTextColor(Color.parseColor(color));
			holder.nameText.setText(name);
			holder.nameText.setVisibility(name.length() > 0 ? View.VISIBLE : View.INVISIBLE);
		}

		if (holder.descriptionText != null)
		{
			final String description = getItemDescription(item);
			ViewUtils.applyTypeface(holder.descriptionText, activity);
			ViewUtils.setTextSize(holder.descriptionText, AppSettings.getDescriptionTextSize());
			holder.descriptionText.setSingleLine(true);
			holder.descriptionText.setEllipsize(TextUtils.TruncateAt.END);
			holder.descriptionText.setTextColor(Color.parseColor(color));
			holder.descriptionText.setText(description);
			holder.descriptionText.setVisibility(description.length() > 0 ? View.VISIBLE : View.INVISIBLE);
		}

		if (holder.mainLayout != null) {
			// The item on the tag lets itemClickListener find the clicked row; the background is
			// set on every bind so recycled rows match.
			holder.mainLayout.setTag(item);
			holder.mainLayout.setOnClickListener(itemClickListener);
			holder.mainLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
		}

		if (holder.totalLayout != null) {
			holder.totalLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
		}

		// Кнопка контекстного меню приложения

		if (holder.menuLayout != null && holder.menuImage != null)
		{
			if (useServerApp)
			{
				holder.menuLayout.setVisibility(View.GONE);
			}
			else
			{
				// In client mode the button shows only when a MoveListener was given, but click
				// listeners are attached either way.
				holder.menuLayout.setVisibility(moveListener != null ? View.VISIBLE : View.GONE);
				holder.menuLayout.setTag(item);
				holder.menuImage.setTag(item);
					
				// A new listener is made on every bind and captures this position; the menu is
				// rebuilt on each click, so its entries reflect state at click time.
				final OnClickListener menuClickListener = new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (v == null) {
							return;
						}

						final Object tag = v.getTag();
						// The item is read from the clicked view's tag, so rows that are not
						// AppItem get no menu.
						if (!(tag instanceof AppItem)) {
							return;
						}

						final AppItem appItem = (AppItem) tag;
						final ContactItem forum = findForum(appItem.typeId, appItem.elementId);
						final boolean hasForum = (forum != null);
						final ArrayList<PopupMenuItem> items = new ArrayList<>();
						
						// Up is offered unless the row is first and Down unless it is last; with
						// three rows, position 0 gets only Down, position 2 only Up and position 1
						// both.
						if (position > 0) {
							items.add(new PopupMenuItem(
									"@drawable;vmg_empty",
									StringUtils.getString(R.string.action_move_application_up),
									new OnClickListener()
									{
										@Override
										public void onClick(View v) {
											if (moveListener != null) {
												moveListener.onMove(appItem, 0); // 0-UP
											}
										}
									})
							);
						}
						
						if (position < getCount() - 1) {
							items.add(new PopupMenuItem(
									"@drawable;vmg_empty",
									StringUtils.getString(R.string.action_move_application_down),
									new OnClickListener()
									{
										@Override
										public void onClick(View v) {
											if (moveListener != null) {
												moveListener.onMove(appItem, 1); // 1-DOWN
											}
										}
									})
							);
						}
						
						if (hasForum && ForumStats.getUnreadCount(forum) > 0) {
							items.add(new PopupMenuItem(
									"@drawable;vmg_empty",
									StringUtils.getString(R.string.action_application_mark_forum_as_read),
									new OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											// The unread count is checked again on click because
											// it can change while the popup is open.
											if (hasForum && ForumStats.getUnreadCount(forum) > 0) {
												ForumStats.markAsRead(forum);
											}
										}
									})
							);
						}
						
						boolean canRemove = removeListener != null;
						
						// Пункт с идентификатором -3 удалить нельзя
						if (canRemove) {
							// This test uses the row's bound item rather than the tag; the special
							// item -3 never gets a remove entry.
							canRemove = (item != null && item instanceof AppItem && ((AppItem) item).elementId != -3);
						}
						
						if (canRemove)
						{
							final String resourceName =
									"@drawable;vmg_empty;vmg_context_menu_delete";

							items.add(new PopupMenuItem(resourceName,
									StringUtils.getString(R.string.action_remove_application),
									new OnClickListener()
									{
										@Override
										public void onClick(View v) {
											// The menu always passes 0 as the additional action.
											removeListener.onRemove(appItem, 0);
										}
									})
							);
						}
						
						if (ForumFlags.canOpen(forum)) {
							final String resourceName =
									"@drawable;vmg_empty;vmg_main_menu_item_apps_inverted";

							items.add(new PopupMenuItem(resourceName,
									StringUtils.getString(R.string.action_application_open),
									new OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											// canOpen is checked again when the entry is chosen,
											// not just when the menu is built.
											if (ForumFlags.canOpen(forum)) {
												BaseActivity.openApplication(forum, activity);
											}
										}
									})
							);
						}
						
						if (hasForum && forum.hasForum()) {
							final String resourceName =
									"@drawable;vmg_empty;vmg_forums_white";

							items.add(new PopupMenuItem(resourceName,
									StringUtils.getString(R.string.action_application_forum),
									new OnClickListener()
									{
										@Override
										public void onClick(View v) {
											if (hasForum) {
												BaseActivity.openForum(activity, forum);
											}
										}
									})
							);
						}
						
						if (hasForum && BaseActivity.canOpenFiles(forum.getDepartmentId(), forum.getOrganizationId()))
						{
							String resourceName = "@drawable;vmg_empty;vmg_context_menu_common_files_lowered";

							// Picks one of three fixed titles: a community title for
							// organization-level forums on community or public community accounts,
							// an organization title for other organization-level forums, and a
							// department title otherwise.
							String title = (ElementUtils.isOrganizationLevel(forum.getOrganizationId(), forum.getDepartmentId()) ? (
									AccountSettings.isCommunity() || AccountSettings.isPublicCommunity() ? "Файлы сообщества" : "Файлы организации"
							) : "Файлы отдела");

							items.add(new PopupMenuItem(resourceName,
									title,
									new OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											if (hasForum && BaseActivity.canOpenFiles(forum.getDepartmentId(), forum.getOrganizationId()))
											{
												BaseActivity.openFiles(activity, forum, 1, null, null);
											}
										}
									})
							);
						}
						
						// Marks and Info are both offered for any row whose ids resolve to an
						// element.
						if (hasForum)
						{
							final String resourceName1 =
									"@drawable;vmg_empty;vmg_main_menu_item_marks_group";

							items.add(new PopupMenuItem(resourceName1,
									StringUtils.getString(R.string.action_application_marks),
									new OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											if (hasForum)
											{
												final boolean fromRootMenu = false;
												BaseActivity.openMarks(activity, forum, fromRootMenu);
											}
										}
									})
							);

							final String resourceName2 =
									"@drawable;vmg_empty;vmg_context_menu_info";

							items.add(new PopupMenuItem(resourceName2,
									StringUtils.getString(R.string.action_application_info),
									new OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											if (hasForum)
											{
												BaseActivity.openInfo(activity, forum);
											}
										}
									})
							);
						}
						
						// The local copy shadows the field only for clarity; the display size and
						// the top and bottom insets bound where the popup anchored to v may
						// appear.
						final BaseActivity activity = ServiceListAdapter.this.activity;
						final Point viewPoint = activity.getDisplaySize();

						PopupMenu.show(
								items,
								activity,
								v, // якорь
								viewPoint.x,
								viewPoint.y,
								activity.getTopInset(),
								activity.getBottomInset(),
								false
						);
					}
				};

				holder.menuLayout.setOnClickListener(menuClickListener);
				holder.menuImage.setOnClickListener(menuClickListener);
			}
		}

		if (holder.mainLayout != null)
		{
			holder.mainLayout.setOnLongClickListener(new OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					View clickView = holder.menuImage;
					if (clickView != null) {
						clickView.performClick();
					}
					// Returning true consumes the long press, so Android does not deliver the
					// row's click when the finger lifts. The popup is opened by
					// clicking the menu image, which only has a listener when the menu is built
					// for this row.
					return true;
				}
			});
		}

		boolean showBottomLine = true;

		// Only the last row hides its separator.
		if (position == getCount() - 1) {
			showBottomLine = false;
		}

		if (holder.bottomLine != null)
		{
			// The left inset is the layout margin plus 1 dp plus 10 dp; for example, with a 16 px
			// margin and dpToPx giving 2 px and 20 px, the line starts 38 px in.
			final int adapterMargin = ResourceUtils.getLayoutMetrics().margin;
			final int lineMargin = ViewUtils.dpToPx(1.0f, activity);
			final int additionalMargin = ViewUtils.dpToPx(10.0f, activity);

			setLeftMargin(holder.bottomLine, adapterMargin + lineMargin + additionalMargin);
			// GONE rather than INVISIBLE, so the last row does not reserve the separator's height.
			holder.bottomLine.setVisibility(showBottomLine ? View.VISIBLE : View.GONE);
		}
				
		return newView;
	}

	// Удаление заданного приложения
	public interface RemoveListener
	{
		/**
		 * The menu passes the AppItem from the clicked view's tag; the adapter does not remove it
		 * from its own list.
		 */
		void onRemove(@Nullable final AppItem removedItem, final int additionalAction);
	}

	// Перемещение заданного приложения
	public interface MoveListener
	{
		/**
		 * The menu passes 0 for up and 1 for down; reordering the list and refreshing the adapter
		 * are left to the implementer.
		 */
		void onMove(@Nullable final AppItem movedItem, final int movePosition);
	}

	// Текущая "Activity"
	private final BaseActivity activity;
	// Список отображаемых элементов
	private List<Object> items;
	// Обработчик события для нажатия на иконку
	View.OnClickListener iconClickListener;
	// Обработчик события для нажатия на пункт списка
	View.OnClickListener itemClickListener;
	// Обработчик события для удаления пункта
	private RemoveListener removeListener;
	// Обработчик события для перемещения пункта
	private MoveListener moveListener;
	// Параметр анимации тревоги
	private Object alarmTag;	

	// Управляющий элемент для отображения заданного пункта
	public static final class ViewHolder
	{
		/**
		 * Filled once from the inflated layout, where findViewById returns null for a missing id;
		 * getView null-checks every field it uses except iconImage and statusImage.
		 */
		ImageView iconImage;
		ImageView statusImage;
		ImageView alarmImage;
		TextView nameText;
		TextView descriptionText;
		LinearLayout mainLayout;
		LinearLayout totalLayout;
		RelativeLayout menuLayout;
		ImageView menuImage;
		LinearLayout bottomLine;
		LinearLayout clickableLayout;
	}
}
