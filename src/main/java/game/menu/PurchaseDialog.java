package game.menu;

import billing.BillingService;

/**
 * 购买提示: game modes 3 and 4 ask for it before the later stages. Only a real payment reaches
 * Done; an unpaid answer ends in Prohibit, which offers a retry.
 */
public class PurchaseDialog extends AbstractDialog {
    
    public PurchaseDialog() {
        textMain = "后续关卡需要购买后才能继续游戏，是否购买？";
        textSecond = "确定要购买吗？";
        textThird = "购买成功，按确定键继续游戏。";
        textFourth = "购买失败，是否重试？";
        storeName = "purchase";
        loadState();
    }
    
    public void run() {
        finish(BillingService.pay());
    }
}
