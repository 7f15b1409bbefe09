/*
 * Draws each vote as a round avatar that shoots out of a vote button and bounces off the view's
 * edges, the other button and other avatars. It is pulled back until it rests against the button
 * it came from. PlayingFrament supplies the two button views and adds voters, possibly from a
 * worker thread. onLayout turns the buttons into circle centres with a shared radius. dispatchDraw
 * steps every voter once per frame, resolves collisions, paints the avatars, and keeps redrawing
 * while any voter still moves.
 */
package com.lanvavik.pp.party;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.View;
import android.widget.RelativeLayout;

import com.lanvavik.pp.R;
import com.lanvavik.pp.users.User;

import java.util.Vector;

public class PooperView extends RelativeLayout {

    /**
     * Voters in the order they arrived. addVoter may append from another thread, so dispatchDraw
     * loops over a copy.
     */
    private Vector<Voter> mVoters = new Vector<>();
    private View mPumpView;
    private View mPoopView;
    private int mPumpX;
    private int mPoopX;
    private int mStartY;
    private Paint mDefaultAvatarPaint = new Paint();
    private Paint mThumbPaint = new Paint();
    private float mVoterImageDiameter;
    private float mVoterImageRadius;
    /**
     * Time of the previous frame; it is 0 before the first draw.
     */
    private long mLastDrawTime;
    private RectF mThumbRect;
    private int mButtonRadius;
    private int mHeight;
    private int mWidth;
    private Bitmap mDefaultAvatar;
    private Rect mDefaultAvatarSourceRect;
    /**
     * Scratch lists reused each frame: a snapshot of mVoters to loop over, and the voters still to
     * be tested for collisions.
     */
    Vector<Voter> mVotersCopy;
    Vector<Voter> mVotersCollisionCheck;
    boolean someoneActive;


    public PooperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mThumbPaint.setAntiAlias(true);
        mVotersCopy = new Vector<>();
        mVotersCollisionCheck = new Vector<Voter>();
        mVoterImageDiameter = context.getResources().getDimensionPixelSize(R.dimen.voter_thumb_diameter);
        mVoterImageRadius = mVoterImageDiameter / 2.0f;
        mThumbRect = new RectF(0, 0, mVoterImageDiameter, mVoterImageDiameter);
        mDefaultAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.avatar);
        mDefaultAvatarSourceRect = new Rect(0, 0, mDefaultAvatar.getWidth(), mDefaultAvatar.getHeight());
    }
    public void setPoopAndPumpViews(View poop, View pump) {
        mPumpView = pump;
        mPoopView = poop;

    }

    public void clearVoters() {
        mVoters.clear();
        invalidate();
    }
    /**
     * A pump vote starts at the pump button with the poop button as its obstacle, and a poop vote
     * the other way round. The positions come from the last onLayout, so a voter added before any
     * layout starts at 0,0.
     */
    public void addVoter(User voter, boolean pump) {

        Bitmap thumb = voter.getThumbnail();
        mVoters.add(new Voter(thumb, pump ? mPumpX:mPoopX, mStartY, pump ? mPoopX:mPumpX, mStartY));
        postInvalidate();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {

        someoneActive = false;
        mVotersCopy.addAll(mVoters);
        mVotersCollisionCheck.addAll(mVoters);

        long currTime = System.currentTimeMillis();
        int dt = (int) (currTime - mLastDrawTime);
        // The frame gap is capped at 100 ms.
        dt = Math.min(100, dt);

        for (Voter v : mVotersCopy) {
            v.update(dt);
            // Only moving voters test for collisions. Each one checks every entry still in the
            // list and then removes itself, so two moving voters are tested as a pair once per
            // frame. Resting voters stay in the list, so any mover can hit them.
            if (v.active) {
                someoneActive= true;
                for (Voter otherVoter : mVotersCollisionCheck) {
                    v.checkCollision(otherVoter);
                }
                mVotersCollisionCheck.remove(v);
            }
            canvas.save();
            // Moves the origin so that the thumb rect, which spans 0 to the diameter, is centred
            // on the voter.
            canvas.translate(v.x - mVoterImageRadius, v.y - mVoterImageRadius);
            if (v.thumb != null) {
                // A rounded rect whose corner radius is half its side is a circle, so the shader
                // paints the thumbnail as a disc.
                mThumbPaint.setShader(new BitmapShader(v.thumb, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(mThumbRect, mVoterImageRadius, mVoterImageRadius, mThumbPaint);
            } else {
                canvas.drawBitmap(mDefaultAvatar, mDefaultAvatarSourceRect, mThumbRect, mDefaultAvatarPaint);
            }
            canvas.restore();
        }

        mLastDrawTime = currTime;
        mVotersCopy.clear();
        mVotersCollisionCheck.clear();
        super.dispatchDraw(canvas);
        // Requests another frame only while a voter moves; once all of them rest, drawing stops
        // until addVoter or clearVoters invalidates.
        if (someoneActive) {
            invalidate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed,l,t,r,b);
        // Radius is half the poop button's height. The centres sit that far inside the poop
        // button's left edge and the pump button's right edge, and both use the poop button's
        // vertical centre. Example: a 120 px high poop button with left 40 and top 500 gives
        // radius 60, mPoopX 100 and mStartY 560.
        mButtonRadius = mPoopView.getHeight() / 2;
        mPoopX = mPoopView.getLeft() +mButtonRadius;
        mPumpX = mPumpView.getRight() -  mButtonRadius;
        mStartY = mPoopView.getTop() +  mButtonRadius;
        mHeight = getHeight();
        mWidth = getWidth();

    }


    private class Voter {

        /**
         * Launch speed is 24 to 29 px per step. The angle lies between π and 2π, where the sine is
         * never positive, so the avatar leaves upward on screen; e.g. 3π/2 gives vX ≈ 0 and vY =
         * -v.
         */
        private static final float MIN_START_VELOCITY = 24.0f;
        private static final float START_VELOCITY_SPREAD = 5.0f;
        /**
         * Each step adds 0.002 of the offset to the target to the velocity, e.g. a target 300 px
         * away adds 0.6 px per step.
         */
        private static final float TARGET_GRAVITY = 0.002f;
        private float otherButtonX;
        private float otherButtonY;
        public Bitmap thumb;
        public boolean active = true;
        public float x;
        public float y;
        public float vX;
        public float vY;
        public float targetX;
        public float targetY;

        private float velocity;
        private float distance;
        private float dx;
        private float dy;
        private float targetAngle;
        private boolean mHasLeftButton = false;


        public Voter(Bitmap thumb, float startX, float startY, float otherButtonX, float otherButtonY) {
            this.thumb = thumb;
            x = startX;
            y = startY;
            this.otherButtonX = otherButtonX;
            this.otherButtonY = otherButtonY;

            float v = (float) (MIN_START_VELOCITY + Math.random() * START_VELOCITY_SPREAD);
            float a = (float)(Math.random() * Math.PI + Math.PI);
            vX = FloatMath.cos(a) * v;
            vY = FloatMath.sin(a) * v;
            // The target is the start point, so the avatar returns to the button it was launched
            // from.
            targetX = x;
            targetY = y;
        }

        public void checkCollision(Voter other) {
            dx = x - other.x;
            dy = y - other.y;
            distance = FloatMath.sqrt(dx*dx + dy*dy);
            // Two equal circles overlap when their centres are closer than one diameter.
            if(distance < mVoterImageDiameter) {
                collision(other);
            }
        }

        public void update(int dt) {
            if (active) {
                x += vX;
                y += vY;

                dx = targetX - x;
                dy = targetY - y;
                distance = FloatMath.sqrt(dx * dx + dy * dy);
                // Until the avatar first gets farther than button radius plus avatar radius from
                // its start, the walls, pull and landing are skipped. This way it flies straight
                // out and cannot land at launch.
                if (!mHasLeftButton) {
                    if (distance <= (mButtonRadius + mVoterImageRadius)) {
                        return;
                    } else {
                        mHasLeftButton = true;
                    }
                }

                // At each edge, a voter heading outward past its radius is clamped back inside,
                // and that velocity component is reversed.
                if (vX < 0) {
                    if (x < mVoterImageRadius) {
                        vX = -vX;
                        x = mVoterImageRadius;
                    }
                } else if (x > mWidth - mVoterImageRadius) {
                    vX = -vX;
                    x = mWidth - mVoterImageRadius;
                }

                if (vY < 0) {
                    if (y < mVoterImageRadius) {
                        vY = -vY;
                        y = mVoterImageRadius;
                    }
                } else if (y > mHeight - mVoterImageRadius) {
                    vY = -vY;
                    y = mHeight - mVoterImageRadius;
                }

                if (mHasLeftButton) {
                    vX = vX + dx * TARGET_GRAVITY;
                    vY = vY + dy * TARGET_GRAVITY;
                    // check for colliding to the target Button (pump or poop)
                    if (distance < mButtonRadius + mVoterImageRadius) {
                        // Places the avatar on the ring where it just touches the target button,
                        // along the line from the button's centre, and stops it.
                        targetAngle = (float) Math.atan2(dy, dx);
                        x = targetX - FloatMath.cos(targetAngle) * (mButtonRadius + mVoterImageRadius);
                        y = targetY - FloatMath.sin(targetAngle) * (mButtonRadius + mVoterImageRadius);
                        vX = 0;
                        vY = 0;
                        active = false;
                    }

                    // check for colliding to the other Button (pump or poop)
                    dx = otherButtonX - x;
                    dy = otherButtonY - y;
                    distance = FloatMath.sqrt(dx * dx + dy * dy);
                    if (distance < mButtonRadius + mVoterImageRadius) {
                        targetAngle = (float) Math.atan2(dy, dx);
                        x = otherButtonX - FloatMath.cos(targetAngle) * (mButtonRadius + mVoterImageRadius);
                        y = otherButtonY - FloatMath.sin(targetAngle) * (mButtonRadius + mVoterImageRadius);
                        // Keeps the speed but points it straight away from the other button's
                        // centre.
                        velocity = FloatMath.sqrt(vX * vX + vY * vY);
                        vX = velocity * -FloatMath.cos(targetAngle);
                        vY = velocity * -FloatMath.sin(targetAngle);
                    }
                }
            }
        }


        /**
         * Elastic collision of equal masses: along the line between the centres the two velocity
         * components are swapped, while the sideways ones are kept.
         */
        void collision(Voter other) {
            // get distances between the balls components
            float dx = x - other.x;
            float dy = y - other.y;

            // calculate collision angle
            float collisionision_angle = (float)Math.atan2(dy, dx);

            // get speed of both balls
            float magnitude_1 = FloatMath.sqrt(vX*vX + vY*vY);
            float magnitude_2 = FloatMath.sqrt(other.vX*other.vX + other.vY*other.vY);

            // direction of movement
            float direction_1 = (float)Math.atan2(vY, vX);
            float direction_2 = (float)Math.atan2(other.vY, other.vX);

            // rotate ball's direction of travel
            float new_xspeed_1 = magnitude_1 * FloatMath.cos(direction_1 - collisionision_angle);
            float new_yspeed_1 = magnitude_1 * FloatMath.sin(direction_1 - collisionision_angle);

            float new_xspeed_2 = magnitude_2 * FloatMath.cos(direction_2 - collisionision_angle);
            float new_yspeed_2 = magnitude_2 * FloatMath.sin(direction_2 - collisionision_angle);

            // calculate final speeds
            float final_xspeed_1 = new_xspeed_2;
            float final_yspeed_1 = new_yspeed_1;
            float final_xspeed_2 = new_xspeed_1;
            float final_yspeed_2 = new_yspeed_2;

            // calculate speed vectors relative to the normal of the two balls
            float d1SpeedX = FloatMath.cos(collisionision_angle) * final_xspeed_1 + FloatMath.cos(collisionision_angle + (float)(Math.PI/2)) * final_yspeed_1;
            float d1SpeedY = FloatMath.sin(collisionision_angle) * final_xspeed_1 + FloatMath.sin(collisionision_angle + (float)(Math.PI/2)) * final_yspeed_1;
            float d2SpeedX = FloatMath.cos(collisionision_angle) * final_xspeed_2 + FloatMath.cos(collisionision_angle + (float)(Math.PI/2)) * final_yspeed_2;
            float d2SpeedY = FloatMath.sin(collisionision_angle) * final_xspeed_2 + FloatMath.sin(collisionision_angle + (float)(Math.PI/2)) * final_yspeed_2;

            // set new velocity vectors for both balls
            if (mHasLeftButton) {
                vX = d1SpeedX;
                vY = d1SpeedY;
                active = true;
            }
            if (other.mHasLeftButton) {
                other.vX = d2SpeedX;
                other.vY = d2SpeedY;
                other.active = true;
            }
        }
    }

}
