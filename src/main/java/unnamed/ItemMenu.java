/*
 * Builds the shop menus for items. openStoreMenu shows the top-level choice list for one of two
 * shops, and openSelectedItem builds the item list and switches GameScreen.gameState. mode picks
 * the item id range: 0 gives 0 to 39 and 1 gives 40 to 56. filterMode 1 lists only items with a
 * positive display count, at half price, with the count shown. buildItemNames writes the chosen
 * ids and prices into GameScreen.shopItems and shopPrices in list order, so row k of the menu
 * matches entry k of both arrays.
 */
package unnamed;

public class ItemMenu
{

    ItemList listMenu;
    ItemList itemMenu;
    ItemList selectMenu;
    int mode;
    int pageIndex;
    int filterMode;
    int selectedIndex;
    GameScreen game;


    public ItemMenu(GameScreen game)
    {
        this.game = game;
    }

    public String[] buildItemNames()
    {
        int count = 0;
        String itemNames[] = null;
        int first = 0;
        int last = 39;
        if(mode == 1)
        {
            first = 40;
            last = 56;
        }
        for(int i = first; i <= last; i++)
        {
            int itemPrice = GameScreen.getItemStat(i, 5);
            if(filterMode == 1)
            {
                // Integer halving, so a price of 15 becomes 7.
                itemPrice /= 2;
            }
            // refreshItems runs once per id inside the loop, before displayCounts is read.
            game.refreshItems();
            // Both mode branches apply the same test: filterMode 0 keeps every id in range, and
            // filterMode 1 keeps only ids with a positive displayCounts entry.
            if((mode == 0 && (filterMode == 0 || filterMode == 1 && GameScreen.displayCounts[i] > 0)) || (mode == 1 && (filterMode == 0 || filterMode == 1 && GameScreen.displayCounts[i] > 0)))
            {
                GameScreen.shopItems[count] = (byte)i;
                GameScreen.shopPrices[count] = itemPrice;
                count++;
            }
        }
        // Returns null rather than an empty array when no id qualifies.
        if(count > 0)
        {
            itemNames = new String[count];
            for(int i = 0; i < count; i++)
            {
                if(filterMode == 1)
                {
                    itemNames[i] = (new StringBuffer()).append(GameScreen.goodNames[GameScreen.shopItems[i]]).append("\327").append(GameScreen.displayCounts[GameScreen.shopItems[i]]).append(" / ").append(GameScreen.shopPrices[i]).append("\u4E24\u94F6\u5B50").toString();
                } else
                {
                    itemNames[i] = (new StringBuffer()).append(GameScreen.goodNames[GameScreen.shopItems[i]]).append(" / ").append(GameScreen.shopPrices[i]).append("\u4E24\u94F6\u5B50").toString();
                }
            }

        }
        return itemNames;
    }

    public void openSelectedItem()
    {
        String itemEntries[] = buildItemNames();
        if(itemEntries == null)
        {
            // With nothing to list, this clears listMenu, sets state 18 and shows a dialog instead
            // of a menu.
            listMenu = null;
            GameScreen.gameState = 18;
            game.interpreter.startDialog("\u6CA1\u6709\u4EFB\u4F55\u7269\u54C1", 0, true, false);
        } else
        {
            itemMenu = new ItemList(null, itemEntries, 0, 25, 6, 1, 150);
            itemMenu.centerHorizontally();
            itemMenu.showFrame = true;
            GameScreen.gameState = 112;
            // Opening a new list resets buyCount and buying.
            GameScreen.buyCount = 0;
            GameScreen.buying = false;
        }
    }

    public void openStoreMenu()
    {
        // Both branches copy their GameScreen menu labels into a new array and open the same
        // 78-wide framed list in state 109; only the source of the labels differs.
        if(mode == 0)
        {
            String storeEntries[] = new String[GameScreen.medicineShopMenu.length];
            for(int i = 0; i < GameScreen.medicineShopMenu.length; i++)
            {
                storeEntries[i] = GameScreen.medicineShopMenu[i];
            }
            listMenu = new ItemList(null, storeEntries, 0, 40, 2, 1, 78);
            listMenu.centerHorizontally();
            listMenu.showFrame = true;
            GameScreen.gameState = 109;
        } else
        {
            String storeEntries[] = new String[GameScreen.equipmentShopMenu.length];
            for(int i = 0; i < GameScreen.equipmentShopMenu.length; i++)
            {
                storeEntries[i] = GameScreen.equipmentShopMenu[i];
            }
            listMenu = new ItemList(null, storeEntries, 0, 40, 2, 1, 78);
            listMenu.centerHorizontally();
            listMenu.showFrame = true;
            GameScreen.gameState = 109;
        }
    }
}
