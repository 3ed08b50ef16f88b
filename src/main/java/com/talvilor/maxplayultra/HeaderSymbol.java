/*
 * Draws one of two round header icons, a bell or network arcs, in a 64-unit grid scaled to the
 * shorter side and centred. Only the network icon reacts to online: it turns MUTED and gets a
 * slash when offline. Changing online does not redraw by itself.
 */
package com.talvilor.maxplayultra;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

final class HeaderSymbol extends View {
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); final boolean bell; boolean online = true;
    HeaderSymbol(Context context, boolean bell) { super(context); this.bell = bell; setTag(bell ? "home-bell" : "home-network"); setContentDescription(bell ? "Avisos do painel" : "Conexão"); }
    @Override protected void onDraw(Canvas c) {
        // Translating by half the spare width or height centres the square drawing area in a
        // non-square view.
        super.onDraw(c); c.save(); float s = Math.min(getWidth(), getHeight()); c.translate((getWidth() - s) / 2, (getHeight() - s) / 2); c.scale(s / 64f, s / 64f);
        p.setStyle(Paint.Style.FILL); p.setColor(0xef020a19); c.drawCircle(32, 32, 30, p); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.3f); p.setColor(0xff6a91b5); c.drawCircle(32, 32, 30, p);
        // The bell is always white; only the network icon dims.
        p.setColor(bell || online ? FusionStyle.WHITE : FusionStyle.MUTED); p.setStrokeWidth(3.7f); p.setStrokeCap(Paint.Cap.ROUND);
        if (bell) { p.setStyle(Paint.Style.FILL); Path b = new Path(); b.moveTo(20,42); b.lineTo(23,35); b.lineTo(23,27); b.cubicTo(23,16,41,16,41,27); b.lineTo(41,35); b.lineTo(44,42); b.close(); c.drawPath(b,p); c.drawCircle(32,45,3,p); c.drawCircle(32,17,2.2f,p); }
        else { c.drawArc(new RectF(11,21,53,57),224,92,false,p); c.drawArc(new RectF(18,28,46,55),225,90,false,p); c.drawArc(new RectF(25,35,39,48),228,84,false,p); p.setStyle(Paint.Style.FILL); c.drawCircle(32,45,2.3f,p); if (!online) { p.setStrokeWidth(2); c.drawLine(17,18,48,49,p); } }
        c.restore();
    }
}
